/*
 * Tests e-signature settings and signing through the host's REST and action endpoints, mixing HTTP
 * calls as named users with direct ESignaturesService calls. call asserts the expected status and
 * parses the body only on 200. action fetches plain pages, and mailTo flushes the mail queue job
 * before reading the stub outbox. One-time codes are computed locally from the secret at the
 * current 30-second step, so a valid code and one sure to differ can both be sent. signingRecord
 * stores a confirmed token directly, skipping the mailed set-up.
 */
package com.brineren.confluence.workflow.esignatures;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.mail.Email;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.confluence.schedule.managers.ScheduledJobManager;
import com.brineren.confluence.workflow.HostedPluginTest;
import com.brineren.confluence.workflow.esignatures.model.SigningToken;
import com.brineren.confluence.workflow.esignatures.model.TOTPModel;
import com.brineren.confluence.workflow.esignatures.service.ESignaturesService;
import com.brineren.confluence.workflow.esignatures.service.TOTPHelper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.samstevens.totp.code.DefaultCodeGenerator;

import hoststub.mail.HostMailServerManager;
import hoststub.scheduler.HostScheduler;

import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * E-signatures: the admin's choice of how approvals are signed, a user's one-time-password signing token set up
 * through the mailed link, and the signature checked when an approval asks for one.
 */
class ESignaturesTest extends HostedPluginTest {
    /**
     * Legal asks for credentials, so every approve call must carry a password, which in otp mode
     * holds the one-time code.
     */
    static final String SIGNED = "{workflow:name=Signed}{state:Review|approved=Published}{approval:Legal|credentials=password}{state}"
            + "{state:Published|final=true}{state}{workflow}";

    /**
     * A status mismatch fails with the body as message; any status but 200 answers null, so
     * error-case callers ignore the result.
     */
    private JsonNode call(int status, String method, String user, String path, String json) throws Exception {
        HttpResponse<String> response = rest(method, user, path, json);
        assertEquals(status, response.statusCode(), response.body());
        return status == 200 ? new ObjectMapper().readTree(response.body()) : null;
    }

    /**
     * Unlike call, this checks no status; it sends basic credentials user:user and leaves the
     * assertions to the caller.
     */
    private HttpResponse<String> action(String user, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8))).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Runs the mail queue job at once so queued mail reaches the outbox before it is read.
     */
    private List<Email> mailTo(String user) {
        ((HostScheduler) host.get(ScheduledJobManager.class)).runNow(HostMailServerManager.MAIL_QUEUE_JOB);
        return ((HostMailServerManager) host.get(MailServerManager.class)).getOutbox().getMessagesTo(user + "@example.com");
    }

    private static String code(String secret) throws Exception {
        // The counter is Unix seconds divided into 30-second steps, the standard TOTP time step.
        return new DefaultCodeGenerator().generate(secret, System.currentTimeMillis() / 1000 / 30);
    }

    private static String wrongCode(String secret) throws Exception {
        // Answers 000000 unless that is the current code, then 111111, so it always differs from
        // the current code.
        return "000000".equals(code(secret)) ? "111111" : "000000";
    }

    /** a confirmed signing record of the user with a new secret; answers the secret */
    private String signingRecord(String user) throws Exception {
        // A fresh secret is generated and stored under the user's key with its TOTP parameters,
        // timestamped now and one day later.
        TOTPModel totp = new TOTPHelper().generateSecret(user + "@example.com", "Workflows");
        long now = System.currentTimeMillis();
        bean(ESignaturesService.class).persistSigningToken(new SigningToken(userKey(user), totp.getSecret(), now, "uuid", now + 86_400_000L,
                true, totp.getOtpauth(), totp.getDigits(), totp.getPeriod(), totp.getAlgorithm().getFriendlyName()));
        return totp.getSecret();
    }

    private String userKey(String user) {
        return host.get(UserAccessor.class).getUserByName(user).getKey().getStringValue();
    }

    @Test
    void theAdminChoosesTheModeAndKeepsTheUsersRecords() throws Exception {
        start(true, null);
        // The default mode is confluence; alice is forbidden, an unknown mode sms is rejected, and
        // otp is accepted and echoed.
        assertEquals("confluence", call(200, "GET", "admin", "/admin/esignatures", null).path("credentials").asText());
        call(403, "POST", "alice", "/admin/esignatures", "{\"credentials\":\"otp\"}");
        call(400, "POST", "admin", "/admin/esignatures", "{\"credentials\":\"sms\"}");
        assertEquals("otp", call(200, "POST", "admin", "/admin/esignatures", "{\"credentials\":\"otp\"}").path("credentials").asText());
        // The admin action page follows the same rule: 200 for admin and 403 for alice.
        assertEquals(200, action("admin", "/admin/esignatures.action").statusCode());
        assertEquals(403, action("alice", "/admin/esignatures.action").statusCode());

        signingRecord("bob");
        long expiry = System.currentTimeMillis() + 7 * 86_400_000L;
        // A PUT naming an unknown user key fails with 400; for bob it sets the expiry and answers
        // the record list.
        call(400, "PUT", "admin", "/admin/esignatures", "{\"userKey\":\"nobody\",\"expiryDate\":" + expiry + "}");
        JsonNode records = call(200, "PUT", "admin", "/admin/esignatures", "{\"userKey\":\"" + userKey("bob") + "\",\"expiryDate\":" + expiry + "}")
                .path("userEsignatureData");
        assertEquals("Bob Reviewer", records.get(0).path("userName").asText());
        assertEquals(expiry, records.get(0).path("expirationDate").asLong());
        // Deleting bob's record leaves the list empty.
        assertEquals(0, call(200, "DELETE", "admin", "/admin/esignatures/" + userKey("bob"), null).path("userEsignatureData").size());
    }

    @Test
    void aUserSetsUpASigningTokenThroughTheMailedLink() throws Exception {
        start(true, null);
        // Before otp mode is chosen, alice may neither read her token status nor open the signing
        // page.
        call(403, "GET", "alice", "/esignatures/otp", null);
        assertEquals(403, action("alice", "/users/signing/view.action").statusCode());
        call(200, "POST", "admin", "/admin/esignatures", "{\"credentials\":\"otp\"}");
        assertEquals(200, action("alice", "/users/signing/view.action").statusCode());

        // POST moves the status from NONE to EMAIL_SENT, and a code sent before the link is
        // validated is rejected.
        assertEquals("NONE", call(200, "GET", "alice", "/esignatures/otp", null).path("status").asText());
        assertEquals("EMAIL_SENT", call(200, "POST", "alice", "/esignatures/otp", null).path("status").asText());
        call(400, "PUT", "alice", "/esignatures/otp", "{\"code\":\"123456\"}");
        List<Email> mails = mailTo("alice");
        assertEquals(1, mails.size());
        // The link is the href in the mail body that starts with the base URL; group 1 holds its
        // path and query.
        Matcher link = Pattern.compile("href=\"" + Pattern.quote(host.getBaseUrl()) + "([^\"]+)\"").matcher(mails.get(0).getBody());
        assertTrue(link.find(), mails.get(0).getBody());
        String path = link.group(1);

        // Replacing the uuid and everything after it gives a link that does not validate; the real
        // link does, and the status becomes TOKEN_VALIDATION with the secret in the answer.
        assertTrue(action("alice", path.replaceAll("uuid=.*", "uuid=other")).body().contains("signing-token-not-validated"));
        assertTrue(action("alice", path).body().contains("signing-token-validated"));
        JsonNode pending = call(200, "GET", "alice", "/esignatures/otp", null);
        assertEquals("TOKEN_VALIDATION", pending.path("status").asText());
        String secret = pending.path("signingToken").path("secretKey").asText();

        // A wrong code fails with 400; the current code succeeds and its secret becomes the stored
        // record's.
        call(400, "PUT", "alice", "/esignatures/otp", "{\"code\":\"" + wrongCode(secret) + "\"}");
        assertEquals("SUCCESS", call(200, "PUT", "alice", "/esignatures/otp", "{\"code\":\"" + code(secret) + "\"}").path("status").asText());
        assertEquals(secret, bean(ESignaturesService.class).getSigningTokenRecord(userKey("alice")).getSecretKey());
    }

    @Test
    void aUserWithASigningRecordReplacesIt() throws Exception {
        start(true, null);
        call(200, "POST", "admin", "/admin/esignatures", "{\"credentials\":\"otp\"}");
        // alice already holds a confirmed record; the mailed link still yields a new pending
        // token.
        signingRecord("alice");
        assertEquals("EMAIL_SENT", call(200, "POST", "alice", "/esignatures/otp", null).path("status").asText());
        Matcher link = Pattern.compile("href=\"" + Pattern.quote(host.getBaseUrl()) + "([^\"]+)\"").matcher(mailTo("alice").get(0).getBody());
        assertTrue(link.find());
        assertTrue(action("alice", link.group(1)).body().contains("signing-token-validated"));

        // the new secret, as the user's authenticator app has it
        String secret = bean(ESignaturesService.class).getSigningToken(userKey("alice")).getSecretKey();
        // Confirming with the pending secret's code replaces the secret in alice's record.
        assertEquals("SUCCESS", call(200, "PUT", "alice", "/esignatures/otp", "{\"code\":\"" + code(secret) + "\"}").path("status").asText());
        assertEquals(secret, bean(ESignaturesService.class).getSigningTokenRecord(userKey("alice")).getSecretKey());
    }

    @Test
    void aSignedApprovalChecksThePasswordOrTheOneTimeCode() throws Exception {
        start(true, SIGNED);
        long first = createPage("alice", "Contract", null);
        // In the default mode bob's own password signs the approval and the page moves to
        // Published.
        assertEquals("Published", call(200, "POST", "bob", "/content/" + first + "/approve", "{\"password\":\"bob\"}")
                .path("state").path("name").asText());

        call(200, "POST", "admin", "/admin/esignatures", "{\"credentials\":\"otp\"}");
        long second = createPage("alice", "Policy", null);
        // no signing token yet
        call(400, "POST", "bob", "/content/" + second + "/approve", "{\"password\":\"bob\"}");
        String secret = signingRecord("bob");
        // A wrong code fails and counts one failed attempt in the admin list; a correct one
        // publishes the page and sets the count back to zero.
        call(400, "POST", "bob", "/content/" + second + "/approve", "{\"password\":\"" + wrongCode(secret) + "\"}");
        assertEquals(1, call(200, "GET", "admin", "/admin/esignatures", null).path("userEsignatureData").get(0).path("failedAttempts").asInt());
        assertEquals("Published", call(200, "POST", "bob", "/content/" + second + "/approve", "{\"password\":\"" + code(secret) + "\"}")
                .path("state").path("name").asText());
        assertEquals(0, call(200, "GET", "admin", "/admin/esignatures", null).path("userEsignatureData").get(0).path("failedAttempts").asInt());
    }
}
