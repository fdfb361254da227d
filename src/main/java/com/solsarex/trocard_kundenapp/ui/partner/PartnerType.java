/*
 * Distinguishes the two partner kinds, which intents in this package encode as 0 and 1.
 */
package com.solsarex.trocard_kundenapp.ui.partner;

public enum PartnerType {
    Merchant,
    Other,
}
