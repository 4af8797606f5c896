/*
 * Resolves the Windows code signing key. hasKeyQuickCheck is computed at construction from file
 * existence alone, while signingKey is loaded only on first access. A missing key file gives a
 * one-time warning and a null key, and HSM login failures become UserErrors.
 */
package hydraulic.conveyor.win

import hydraulic.app.printables.PrintUtils
import hydraulic.conveyor.app.WindowsScope
import hydraulic.conveyor.config.models.CodeSigningKey
import hydraulic.conveyor.config.models.X509SigningKey
import hydraulic.conveyor.config.views.AppConfig
import hydraulic.conveyor.config.views.WindowsConfig
import hydraulic.utils.error.UserError

import java.io.FileNotFoundException
import java.io.IOException

import javax.security.auth.login.LoginException

import kotlin.io.path.exists

@WindowsScope
class WindowsKeys(
    appConfig: AppConfig,
    windowsConfig: WindowsConfig
) {
    /**
     * True for a "derived" key when a certificate file exists or the certificate is self-signed.
     * Otherwise, only the key file's existence decides.
     */
    val hasKeyQuickCheck: Boolean = if (
        windowsConfig.signingKey == "derived" && (windowsConfig.certificateAsPath.exists() || windowsConfig.isSelfSigned)
    ) {
        true
    } else {
        windowsConfig.signingKeyAsPath.exists()
    }
    val signingKey: X509SigningKey? by lazy {
        try {
            CodeSigningKey.loadFrom(windowsConfig, appConfig.signingKey, CodeSigningKey.Type.WINDOWS, appConfig.passphrase) as X509SigningKey
        } catch (e: FileNotFoundException) {
            PrintUtils.warnOnce(e.message!!)
            null
        } catch (e: IOException) {
            // An IOException without a cause is rethrown as is. A cause other than LoginException
            // is wrapped as an HSM communication error.
            val cause = e.cause ?: throw e
            if (cause is LoginException) {
                if (cause.cause?.message == "CKR_PIN_EXPIRED")
                    throw UserError("Could not log in to HSM: Your PIN has expired.")
                else
                    throw UserError("Could not log in to HSM", cause)
            }
            throw IOException("Could not communicate with HSM", e)
        }
    }
}
