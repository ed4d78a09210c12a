/*
 * Performs the login that binds this device to a station. The request runs on the IO dispatcher in
 * one of two forms, chosen by modeStaff. On success, the response's session data is saved into the
 * store before onBound receives the bootstrap link wrapped by withShellAndroid. Failures only set
 * the error state, and loading is cleared in every outcome.
 */
package tr.valvavan.pos.ui

import android.os.Build
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tr.valvavan.core.StationStore
import tr.valvavan.pos.PosLoginApi
import tr.valvavan.pos.PosLoginException

/** Giriş isteğini gönderir ve başarılı olunca istasyonu bağlar. */
internal class StationBindLoginAction(
    private val store: StationStore,
    private val onBound: (String) -> Unit,
    private val withShellAndroid: (String) -> String,
    private val modeStaff: MutableState<Boolean>,
    private val base: MutableState<String>,
    private val biz: MutableState<String>,
    private val usePhone: MutableState<Boolean>,
    private val staffId: MutableState<String>,
    private val staffPin: MutableState<String>,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val requireBizHint: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) {
    /**
     * This must be called from a coroutine; loading is only ever set to false here, in finally, so
     * it is cleared whether login succeeds or throws.
     */
    suspend operator fun invoke() {
        try {
            val response = withContext(Dispatchers.IO) {
                // For staff login, staffId is sent as the phone when usePhone is true and as the
                // email otherwise, with the other field left null.
                if (modeStaff.value) {
                    PosLoginApi.staffLogin(
                        baseUrl = base.value.trimEnd(*charArrayOf()),
                        businessCode = biz.value,
                        email = if (usePhone.value) null else staffId.value,
                        phone = if (usePhone.value) staffId.value else null,
                        pin = staffPin.value,
                        deviceId = store.deviceId,
                        deviceLabel = "Android ${Build.MODEL ?: ""}",
                    )
                } else {
                    // For owner login, a blank business code is sent as null.
                    PosLoginApi.login(
                        baseUrl = base.value.trimEnd(*charArrayOf()),
                        email = email.value,
                        password = password.value,
                        businessCode = biz.value.ifBlank { null },
                        deviceId = store.deviceId,
                        deviceLabel = "Android ${Build.MODEL ?: ""}",
                    )
                }
            }
            // Store fields are written only after a response arrives, so a failed login leaves the
            // earlier values in place.
            store.baseUrl = base.value.trimEnd(*charArrayOf())
            store.sessionToken = response.sessionToken
            store.tenantId = response.tenantId
            store.businessCode = response.businessCode
            store.staffContextJson = response.staffJson
            onBound(withShellAndroid(response.bootstrapUrl))
        } catch (e: PosLoginException) {
            // The hint turns on when the exception asks for a business code or its code is
            // business_code_required, and turns off for any other PosLoginException.
            requireBizHint.value = e.requireBusinessCode || (e.code == "business_code_required")
            error.value = e.message
        } catch (e: Exception) {
            // Other failures show their message, or the fixed text when the message is null.
            error.value = e.message ?: "Bağlantı hatası"
        } finally {
            loading.value = false
        }
    }
}
