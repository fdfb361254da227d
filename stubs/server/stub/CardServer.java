// Stand-in for the two servers the app talks to, which can't be had here: the card service
// (POST https://api.example/app, read by TRONetworkManager) and the loyalty service
// (GET https://www.loyalty-service.example/app/kunde, read by com.solsarex.base.NetworkManager).
// It serves both over HTTPS on 127.0.0.1:443 from a JSON data file (stubs/data.json) and keeps
// what the app sends (messages, newsletter settings, devices and their push flag) in memory.
// The host names reach it through -Djdk.net.hosts.file=stubs/hosts; its key is the key store that
// -Djavax.net.ssl.trustStore names, so the app trusts it.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardServer {

    private static CardServer running;

    private final String dataFile;
    private JSONObject data;
    private final Map<String, JSONObject> cards = new HashMap<>();
    /** Push flag of each device token the card service has seen. */
    private final Map<String, Boolean> devices = new HashMap<>();

    private CardServer(String dataFile) throws IOException, JSONException {
        this.dataFile = dataFile;
        reset();
    }

    /** Starts the server once for this process, on the data file that -Dstub.data names. */
    public static synchronized CardServer start() throws Exception {
        if (running == null) {
            CardServer server = new CardServer(System.getProperty("stub.data", "stubs/data.json"));
            String keyStoreFile = System.getProperty("javax.net.ssl.trustStore");
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(keyStoreFile)) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, null);

            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/app", server::handle);
            https.start();
            running = server;
        }
        return running;
    }

    /** Reads the data file again and forgets everything that was sent since. */
    public synchronized void reset() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        cards.clear();
        devices.clear();
        JSONArray list = data.getJSONArray("KARTEN");
        for (int i = 0; i < list.length(); i++) {
            cards.put(list.getJSONObject(i).getString("PAN"), list.getJSONObject(i));
        }
    }

    /** A card as the server holds it now, with NACHRICHTEN and Geraet once the app sent them. */
    public synchronized JSONObject card(String pan) {
        return cards.get(pan);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            synchronized (this) {
                if (exchange.getRequestURI().getPath().equals("/app/kunde")) {
                    answer = kunde(parse(exchange.getRequestURI().getRawQuery())).toString();
                } else if (exchange.getRequestURI().getPath().equals("/app") && exchange.getRequestMethod().equals("POST")) {
                    answer = app(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                } else {
                    throw new Refusal(404, "Unbekannte Adresse");
                }
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = "{\"ERROR\":{\"MESSAGE\":" + JSONObject.quote(refusal.getMessage()) + "}}";
        } catch (JSONException e) {
            status = 500;
            answer = JSONObject.quote(e.getMessage());
        }
        byte[] body = (answer + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String form) throws UnsupportedEncodingException {
        Map<String, String> fields = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                int split = pair.indexOf('=');
                if (split > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, split), "UTF-8"), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
                }
            }
        }
        return fields;
    }

    /** The loyalty service: ERR Number 0 with the customer, 1 missing or empty parameter, 2 unknown card, 3 PIN or PLZ wrong. */
    private JSONObject kunde(Map<String, String> query) throws JSONException {
        int number = 0;
        JSONObject card = cards.get(query.get("PAN"));
        if (query.getOrDefault("APP", "").isEmpty() || query.getOrDefault("PAN", "").isEmpty()
                || query.getOrDefault("PIN", "").isEmpty() || query.getOrDefault("PLZ", "").isEmpty()) {
            number = 1;
        } else if (card == null) {
            number = 2;
        } else if (!card.getString("Geburtsdatum").equals(query.get("PIN")) || !card.getString("PLZ").equals(query.get("PLZ"))) {
            number = 3;
        }
        JSONObject answer = new JSONObject().put("ERR", new JSONObject().put("Number", number));
        if (number == 0) {
            answer.put("KUNDE", new JSONObject()
                    .put("Vorname", card.getString("Vorname"))
                    .put("Nachname", card.getString("Nachname"))
                    .put("Guthaben", card.getString("Euro"))
                    .put("Punkte", card.getInt("Punkte")));
        }
        return answer;
    }

    /** The card service, one action a request. */
    private String app(Map<String, String> form) throws Refusal, JSONException {
        if (!form.containsKey("key") || !form.containsKey("ver")) {
            throw new Refusal(401, "Zugang verweigert");
        }
        String act = String.valueOf(form.get("act"));
        switch (act) {
            case "1":
                return cardAndAccount(form).toString();
            case "2":
                return new JSONObject()
                        .put("AKZEPTANZSTELLEN", data.getJSONArray("AKZEPTANZSTELLEN"))
                        .put("FREIZEITPARTNER", data.getJSONArray("FREIZEITPARTNER")).toString();
            case "3":
                return new JSONObject().put("ANGEBOTE", data.getJSONArray("ANGEBOTE")).toString();
            case "4":
                return new JSONObject().put("NEWS", data.getJSONArray("NEWS")).toString();
            case "5":
                return new JSONObject().put("VERANSTALTUNGEN", data.getJSONArray("VERANSTALTUNGEN")).toString();
            case "6":
                JSONObject message = new JSONObject().put("typ", form.get("typ")).put("txt", form.get("txt"));
                knownCard(form.get("pan")).append("NACHRICHTEN", message);
                return JSONObject.quote("OK");
            case "7":
                knownCard(form.get("pan")).put("Email", form.get("ema")).put("Newsletter", "1".equals(form.get("nwl")));
                return JSONObject.quote("OK");
            case "8":
                String token = form.get("dtk");
                if (!devices.containsKey(token)) {
                    throw new Refusal(400, "Dieses Gerät ist nicht angemeldet.");
                }
                devices.put(token, "1".equals(form.get("pun")));
                return JSONObject.quote("OK");
            default:
                throw new Refusal(400, "Unbekannte Aktion " + act);
        }
    }

    private JSONObject knownCard(String pan) throws Refusal {
        JSONObject card = cards.get(pan);
        if (card == null) {
            throw new Refusal(400, "Die Karte " + pan + " ist nicht bekannt.");
        }
        return card;
    }

    private JSONObject cardAndAccount(Map<String, String> form) throws Refusal, JSONException {
        JSONObject card = knownCard(form.get("pan"));
        if (!card.getString("PLZ").equals(form.get("plz")) || !card.getString("Geburtsdatum").equals(form.get("dat"))) {
            throw new Refusal(400, "Postleitzahl oder Geburtsdatum sind falsch.");
        }
        String token = form.get("dtk");
        if (token != null && !token.isEmpty()) {
            card.put("Geraet", token);
            if (!devices.containsKey(token)) {
                devices.put(token, true);
            }
        }
        Boolean push = devices.get(card.optString("Geraet"));

        JSONObject kunde = new JSONObject()
                .put("Vorname", card.getString("Vorname"))
                .put("Nachname", card.getString("Nachname"))
                .put("Email", card.getString("Email"))
                .put("Newsletter", card.getBoolean("Newsletter"))
                .put("Kontostand", new JSONObject().put("Euro", card.getString("Euro")).put("Punkte", card.getInt("Punkte")));
        return new JSONObject()
                .put("KUNDE", kunde)
                .put("KARTE", new JSONObject().put("QRCode", card.getString("PAN")))
                .put("DEVICE", new JSONObject().put("PushNachrichten", push != null && push))
                .put("TRANSAKTIONEN", new JSONArray().put(card.getJSONArray("TRANSAKTIONEN")));
    }

    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
