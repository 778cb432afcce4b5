/*
 * Generates TOTP secrets and otpauth URIs and verifies codes with the dev.samstevens totp library.
 * Tokens use fixed settings: 6 digits, a 30-second period, SHA1 and 32-character secrets.
 * generateSecret fills a TOTPModel and then builds its URI from that same model. createOtpAuthUri
 * therefore needs label, secret, issuer, algorithm, digits and period set first.
 */
package com.brineren.confluence.workflow.esignatures.service;

import com.brineren.confluence.workflow.esignatures.model.TOTPModel;

import dev.samstevens.totp.code.CodeGenerator;
import dev.samstevens.totp.code.CodeVerifier;
import dev.samstevens.totp.code.DefaultCodeGenerator;
import dev.samstevens.totp.code.DefaultCodeVerifier;
import dev.samstevens.totp.code.HashingAlgorithm;
import dev.samstevens.totp.qr.QrData;
import dev.samstevens.totp.secret.DefaultSecretGenerator;
import dev.samstevens.totp.secret.SecretGenerator;
import dev.samstevens.totp.time.SystemTimeProvider;
import dev.samstevens.totp.time.TimeProvider;

import javax.validation.constraints.NotNull;

public class TOTPHelper {

    private final static Integer OTP_DIGITS = 6;

    private final static Integer OTP_PERIOD = 30;

    private final static HashingAlgorithm OTP_HASHING = HashingAlgorithm.SHA1;

    /**
     * Length passed to DefaultSecretGenerator for each new secret.
     */
    private final static Integer OTP_NUM_CHARACTERS = 32;

    public TOTPModel generateSecret(String label, String issuer) {
        TOTPModel totp = new TOTPModel();
        SecretGenerator secretGenerator = new DefaultSecretGenerator(OTP_NUM_CHARACTERS);
        String secret = secretGenerator.generate();
        totp.setSecret(secret);
        totp.setLabel(label);
        totp.setDigits(OTP_DIGITS);
        totp.setPeriod(OTP_PERIOD);
        totp.setIssuer(issuer);
        totp.setAlgorithm(OTP_HASHING);
        totp.setOtpauth(createOtpAuthUri(totp));
        return totp;
    }

    /**
     * Builds a verifier on the system clock for each call. It does not pass OTP_DIGITS, OTP_PERIOD
     * or OTP_HASHING, so it relies on the settings of the library's default generator and
     * verifier.
     */
    public boolean isValid(@NotNull String secretKey, @NotNull String code) {
        TimeProvider timeProvider = new SystemTimeProvider();
        CodeGenerator codeGenerator = new DefaultCodeGenerator();
        CodeVerifier verifier = new DefaultCodeVerifier(codeGenerator, timeProvider);
        return verifier.isValidCode(secretKey, code);
    }

    /**
     * Reads every field from the model, so calling this on a partly filled model puts whatever is
     * unset into the URI builder.
     */
    public String createOtpAuthUri(TOTPModel totpModel) {
        QrData data = new QrData.Builder()
                .label(totpModel.getLabel())
                .secret(totpModel.getSecret())
                .issuer(totpModel.getIssuer())
                .algorithm(totpModel.getAlgorithm())
                .digits(totpModel.getDigits())
                .period(totpModel.getPeriod())
                .build();
        return data.getUri();
    }
}
