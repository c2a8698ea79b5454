/*
 * Stand-in, not the real remote signing service: a small local server that does, for real, what
 * DocSignTool and the watch-folder App ask of the outside services they talk to. An OAuth2
 * password-grant token endpoint (a plain sign-in stand-in), the CSC v0 calls credentials/list,
 * info, authorize, sendOTP and signatures/signHash, an RFC 3161 time-stamping authority, and the
 * OCSP, CRL and CA-certificate URLs named in the certificates it issues (see StandInPki). Users,
 * passwords, credentials and TOTP secrets come from its settings file (stubs/stand-in.properties);
 * keys and certificates are made at start and kept in memory only.
 *
 * Start: java -cp target/doc-signing.jar standin.SigningServiceStandIn [settings file]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.taimos.totp.TOTP;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class SigningServiceStandIn {

    /** sha256WithRSAEncryption, the only signature algorithm the stand-in's keys sign with. */
    public static final String RSA_SHA256 = "1.2.840.113549.1.1.11";
    private static final String NOT_CONFIGURED = "Signing credentials not configured. Make sure certificate is issued before signing";

    /** One credential of the settings file, with its key and certificate. */
    private static class Credential {
        String id;
        String owner;
        String type;
        String otp;
        String totpSecret;
        KeyPair keys;
        X509Certificate cert;
    }

    /** What an authorize call allowed: these hashes, once, with this credential. */
    private static class Authorization {
        String credentialId;
        List<String> hashes;
    }

    private final HttpServer server;
    private final StandInPki pki;
    private final String clientId;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Credential> credentials = new LinkedHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Authorization> sads = new ConcurrentHashMap<>();
    private final Map<String, String> sentOtps = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** Binds to the loopback address on the settings' port (0 picks a free one), then makes the keys. */
    public SigningServiceStandIn(Properties settings) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Integer.parseInt(settings.getProperty("port", "8777"))), 0);
        pki = new StandInPki(getBaseUrl());
        clientId = settings.getProperty("client_id");
        for (String user : settings.getProperty("users").split(",")) {
            passwords.put(user.trim(), settings.getProperty("user." + user.trim() + ".password"));
        }
        for (String id : settings.getProperty("credentials").split(",")) {
            String prefix = "credential." + id.trim() + ".";
            Credential credential = new Credential();
            credential.id = id.trim();
            credential.owner = settings.getProperty(prefix + "owner");
            credential.type = settings.getProperty(prefix + "type", "DS");
            credential.otp = settings.getProperty(prefix + "otp", "none");
            credential.totpSecret = settings.getProperty(prefix + "totp_secret");
            credential.keys = StandInPki.newKeyPair();
            credential.cert = pki.issue(settings.getProperty(prefix + "subject"), credential.keys,
                    settings.getProperty(prefix + "revocation", "ocsp"), null);
            credentials.put(credential.id, credential);
        }

        server.createContext("/oauth2/token", exchange -> answer(exchange, () -> token(exchange)));
        server.createContext("/csc/v0/credentials/list", exchange -> answer(exchange, () -> list(exchange)));
        server.createContext("/csc/v0/credentials/info", exchange -> answer(exchange, () -> info(exchange)));
        server.createContext("/csc/v0/credentials/authorize", exchange -> answer(exchange, () -> authorize(exchange)));
        server.createContext("/csc/v0/credentials/sendOTP", exchange -> answer(exchange, () -> sendOtp(exchange)));
        server.createContext("/csc/v0/signatures/signHash", exchange -> answer(exchange, () -> signHash(exchange)));
        server.createContext("/tsa", binary("application/timestamp-reply", body -> pki.timestamp(body)));
        server.createContext("/ocsp", binary("application/ocsp-response", body -> pki.ocsp(body)));
        server.createContext("/crl", binary("application/pkix-crl", body -> pki.crl()));
        server.createContext("/ca.cer", binary("application/pkix-cert", body -> pki.getCaCert().getEncoded()));
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "stubs/stand-in.properties")) {
            settings.load(in);
        }
        SigningServiceStandIn standIn = new SigningServiceStandIn(settings);
        standIn.start();
        System.out.println("Signing service stand-in listening on " + standIn.getBaseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** A handler's outcome: HTTP status and JSON body (null for no body). */
    private static class Answer {
        final int status;
        final JSONObject body;

        Answer(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }

    /** Ends a call early with the answer to give. */
    private static class Refused extends Exception {
        final Answer answer;

        Refused(Answer answer) {
            this.answer = answer;
        }
    }

    private interface JsonCall {
        Answer call() throws Exception;
    }

    private interface BinaryCall {
        byte[] call(byte[] body) throws Exception;
    }

    private void answer(HttpExchange exchange, JsonCall call) throws IOException {
        Answer answer;
        try {
            answer = call.call();
        } catch (Refused refused) {
            answer = refused.answer;
        } catch (Exception ex) {
            answer = error(400, "invalid_request", "Malformed request: " + ex);
        }
        if (answer.body == null) {
            exchange.sendResponseHeaders(answer.status, -1);
            exchange.close();
            return;
        }
        send(exchange, answer.status, "application/json", answer.body.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private HttpHandler binary(String contentType, BinaryCall call) {
        return exchange -> {
            byte[] response;
            try {
                response = call.call(exchange.getRequestBody().readAllBytes());
            } catch (Exception ex) {
                send(exchange, 400, "text/plain", ex.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, contentType, response);
        };
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static Answer error(int status, String error, String description) {
        JSONObject body = new JSONObject();
        body.put("error", error);
        body.put("error_description", description);
        return new Answer(status, body);
    }

    private static Answer ok(JSONObject body) {
        return new Answer(200, body);
    }

    private Answer token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        if (!"password".equals(form.get("grant_type"))) {
            return error(400, "unsupported_grant_type", "Only the password grant is supported");
        }
        if (!clientId.equals(form.get("client_id"))) {
            return error(401, "invalid_client", "Unknown client_id");
        }
        String password = passwords.get(form.get("username"));
        if (password == null || !password.equals(form.get("password"))) {
            return error(401, "invalid_grant", "Invalid username or password");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, form.get("username"));
        JSONObject body = new JSONObject();
        body.put("access_token", token);
        body.put("token_type", "Bearer");
        // Tokens put in the tokens map are never removed or timed out, so a token keeps working
        // for as long as the server runs, whatever expires_in says; an OAuth2 server would stop
        // accepting it after that many seconds.
        body.put("expires_in", 3600);
        return ok(body);
    }

    /** The user the Authorization header's bearer token belongs to. */
    private String user(HttpExchange exchange) throws Refused {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String user = authorization == null || !authorization.startsWith("Bearer ") ? null
                : tokens.get(authorization.substring(7));
        if (user == null) {
            throw new Refused(error(401, "invalid_token", "Invalid access token"));
        }
        return user;
    }

    /** The request's credentialID, which the user must hold. */
    private Credential credential(String user, JSONObject request) throws Refused {
        Credential credential = credentials.get((String) request.get("credentialID"));
        if (credential == null || !credential.owner.equals(user)) {
            throw new Refused(error(400, "invalid_request", "Invalid parameter credentialID"));
        }
        return credential;
    }

    private static JSONObject json(HttpExchange exchange) throws Exception {
        return (JSONObject) new JSONParser().parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private Answer list(HttpExchange exchange) throws Exception {
        String user = user(exchange);
        String type = (String) json(exchange).get("clientData");
        JSONArray ids = new JSONArray();
        for (Credential credential : credentials.values()) {
            if (credential.owner.equals(user) && credential.type.equals(type)) {
                ids.add(credential.id);
            }
        }
        if (ids.isEmpty()) {
            return error(400, "invalid_request", NOT_CONFIGURED);
        }
        JSONObject body = new JSONObject();
        body.put("credentialIDs", ids);
        return ok(body);
    }

    private Answer info(HttpExchange exchange) throws Exception {
        String user = user(exchange);
        JSONObject request = json(exchange);
        Credential credential = credential(user, request);
        JSONArray chain = new JSONArray();
        chain.add(Base64.getEncoder().encodeToString(credential.cert.getEncoded()));
        if ("chain".equals(request.get("certificates"))) {
            chain.add(Base64.getEncoder().encodeToString(pki.getCaCert().getEncoded()));
        }
        JSONObject cert = new JSONObject();
        cert.put("certificates", chain);
        JSONArray algo = new JSONArray();
        algo.add(RSA_SHA256);
        JSONObject key = new JSONObject();
        key.put("algo", algo);
        JSONObject body = new JSONObject();
        body.put("cert", cert);
        body.put("key", key);
        if (Boolean.TRUE.equals(request.get("authInfo"))) {
            body.put("authMode", "none".equals(credential.otp) ? "implicit" : "explicit");
            if (!"none".equals(credential.otp)) {
                JSONObject otp = new JSONObject();
                otp.put("type", credential.otp);
                body.put("OTP", otp);
            }
        }
        return ok(body);
    }

    private Answer sendOtp(HttpExchange exchange) throws Exception {
        Credential credential = credential(user(exchange), json(exchange));
        if (!"online".equals(credential.otp)) {
            return error(400, "invalid_request", "The credential has no online OTP");
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        sentOtps.put(credential.id, code);
        // stands in for the SMS to the user's phone
        System.out.println("OTP for credential " + credential.id + ": " + code);
        return new Answer(204, null);
    }

    private Answer authorize(HttpExchange exchange) throws Exception {
        String user = user(exchange);
        JSONObject request = json(exchange);
        Credential credential = credential(user, request);
        List<String> hashes = strings((JSONArray) request.get("hash"));
        Object numSignatures = request.get("numSignatures");
        if (hashes.isEmpty() || !(numSignatures instanceof Number) || ((Number) numSignatures).intValue() != hashes.size()) {
            return error(400, "invalid_request", "numSignatures must equal the number of hashes");
        }
        String otp = (String) request.get("OTP");
        if ("offline".equals(credential.otp)) {
            if (otp == null || !TOTP.validate(Hex.encodeHexString(Base64.getDecoder().decode(credential.totpSecret)), otp)) {
                return error(400, "invalid_otp", "The OTP is invalid");
            }
        } else if ("online".equals(credential.otp)) {
            if (otp == null || !otp.equals(sentOtps.remove(credential.id))) {
                return error(400, "invalid_otp", "The OTP is invalid");
            }
        }
        Authorization authorization = new Authorization();
        authorization.credentialId = credential.id;
        authorization.hashes = hashes;
        String sad = UUID.randomUUID().toString();
        sads.put(sad, authorization);
        JSONObject body = new JSONObject();
        body.put("SAD", sad);
        return ok(body);
    }

    private Answer signHash(HttpExchange exchange) throws Exception {
        String user = user(exchange);
        JSONObject request = json(exchange);
        Credential credential = credential(user, request);
        List<String> hashes = strings((JSONArray) request.get("hash"));
        Authorization authorization = sads.remove(String.valueOf(request.get("SAD")));
        if (authorization == null || !authorization.credentialId.equals(credential.id) || !authorization.hashes.equals(hashes)) {
            return error(400, "invalid_request", "Invalid SAD for these hashes");
        }
        if (!RSA_SHA256.equals(request.get("signAlgo"))) {
            return error(400, "invalid_request", "Unsupported signAlgo");
        }
        JSONArray signatures = new JSONArray();
        for (String hash : hashes) {
            // PKCS#1 v1.5 over the DigestInfo of the given SHA-256 hash, as SHA256withRSA would sign
            DigestInfo digestInfo = new DigestInfo(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), Base64.getDecoder().decode(hash));
            Signature signature = Signature.getInstance("NONEwithRSA");
            signature.initSign(credential.keys.getPrivate());
            signature.update(digestInfo.getEncoded());
            signatures.add(Base64.getEncoder().encodeToString(signature.sign()));
        }
        JSONObject body = new JSONObject();
        body.put("signatures", signatures);
        return ok(body);
    }

    private static List<String> strings(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (Object item : array) {
                list.add((String) item);
            }
        }
        return list;
    }
}
