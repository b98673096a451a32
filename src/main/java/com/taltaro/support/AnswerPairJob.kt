/*
 * Answers one pending support pairing request and applies the result. If the user accepted, the
 * shared secret is encrypted with the requester's RSA public key. The reply is sent on the IO
 * dispatcher; afterwards the session's permission flags are set and the user is told the outcome.
 */
package com.taltaro.support

import android.util.Base64
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun answerPairJob(
    activeCode: String,
    accepted: Boolean,
    allowControl: Boolean,
    allowStorage: Boolean,
    request: JSONObject,
    secret: String,
    activeKey: String,
): Unit { try {
    withContext(Dispatchers.IO) {
        val encrypted = if (accepted) {
            val public = KeyFactory.getInstance("RSA").generatePublic(
                X509EncodedKeySpec(Base64.decode(request.getString("public_key"), Base64.DEFAULT)),
            ) as RSAPublicKey
            // A key under 2048 bits makes require throw, so no reply is sent and the catch shows
            // the failure message.
            require(public.modulus.bitLength() >= 2048)
            // OAEP uses SHA-256 for both the digest and MGF1, so the requester must decrypt with
            // the same parameters.
            val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding").apply {
                init(
                    Cipher.ENCRYPT_MODE,
                    public,
                    OAEPParameterSpec(
                        "SHA-256",
                        "MGF1",
                        MGF1ParameterSpec.SHA256,
                        PSource.PSpecified.DEFAULT,
                    ),
                )
            }
            Base64.encodeToString(cipher.doFinal(secret.toByteArray()), Base64.NO_WRAP)
        } else {
            // A rejection still sends a reply, but with no secret in it.
            null
        }
        RemoteEngine.client.pairReply(activeCode, activeKey, request.getString("id"), encrypted)
    }
    // If the session code changed while the reply was in flight, the answer belongs to an old
    // session, so local state is left alone.
    if (RemoteEngine.code != activeCode) return
    RemoteEngine.bundleApproved = accepted
    // Control and storage are granted only on acceptance, so a rejection clears both even if the
    // toggles were on.
    RemoteEngine.bundleControl = accepted && allowControl
    RemoteEngine.bundleStorage = accepted && allowStorage
    if (accepted && RemoteEngine.connected) RemoteEngine.activateBundle()
    RemoteEngine.message(
        if (accepted) {
            "Fernwartung freigegeben. Es gelten nur die ausgewählten Funktionen dieser Sitzung. Sie können jederzeit pausieren oder beenden."
        } else {
            "Support-Anfrage abgelehnt."
        },
    )
} catch (_: Exception) {
    RemoteEngine.message("Anfrage konnte nicht beantwortet werden. Bitte erneut anfragen.")
} }
