/*
 * Compose screens for binding this device to a station and for entering a staff PIN.
 * StationBindScreen keeps every form field in remembered MutableState holders. Its sign-in button
 * checks the fields locally, sets loading, and starts a coroutine. That coroutine gives the
 * holders themselves, not their current values, to StationBindLoginAction. The advanced section
 * edits a server address and a station link through small helper objects, which are also handed
 * holders. PinScreen keeps no state of its own: the caller owns the PIN text and error, gets each
 * edit through onValue, and gets the current text through onSubmit or onSetPin.
 */
package tr.valvavan.pos.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import tr.valvavan.core.StationStore

/**
 * Shared text-field palette for both screens: white text on the dark background, with the accent
 * red for the cursor and the focused border.
 */
@Composable
private fun fieldColors() = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    cursorColor = Color(0xFFE62531),
    focusedBorderColor = Color(0xFFE62531),
    unfocusedBorderColor = Color(0xFF5A6B7D),
    focusedLabelColor = Color(0xFFFFCC80),
    unfocusedLabelColor = Color(0xFFB8C4CE),
)

/**
 * Binds this device either by staff or owner login, or by a station link. onBound receives the
 * station URL to open: the login's bootstrap URL or the entered link. withShellAndroid maps that
 * URL to the Android shell form.
 */
@Composable
fun StationBindScreen(
    store: StationStore,
    onBound: (String) -> Unit,
    withShellAndroid: (String) -> String,
) {
    // Each field keeps both a MutableState holder and a delegated variable. The variable is for
    // reading and writing inside this composable. The holder is what gets passed to the helper
    // objects further down, so they see the same state.
    val modeStaffState = remember { mutableStateOf(true) } // default staff for POS
    var modeStaff by modeStaffState
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val staffIdState = remember { mutableStateOf("") }
    var staffId by staffIdState
    val staffPinState = remember { mutableStateOf("") }
    var staffPin by staffPinState
    val usePhoneState = remember { mutableStateOf(false) }
    var usePhone by usePhoneState
    // These initial values are read from the store only once, when this screen first composes.
    // Later store changes are not picked up.
    val bizState = remember { mutableStateOf(store.businessCode ?: "") }
    var biz by bizState
    // Declared read-only here, so this composable never assigns the server address itself. It
    // changes only through baseState, which StationBindBaseSetter and the login and link actions
    // receive.
    val baseState = remember { mutableStateOf(store.baseUrl) }
    val base by baseState
    // A plain local toggle; unlike the other flags it is never passed to a helper object.
    var showAdvanced by remember { mutableStateOf(false) }
    // Like base, the link text is read-only in this scope and is only written through linkUrlState
    // by StationBindLinkSetter.
    val linkUrlState = remember { mutableStateOf("") }
    val linkUrl by linkUrlState
    // True from the moment a login is started. This screen never sets it back to false itself;
    // loadingState is handed to StationBindLoginAction.
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    // Null means no message is shown. It is cleared at the start of each submit and on every mode
    // switch.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Never set in this composable. When true, it makes the business-code label read as required
    // even in owner mode.
    val requireBizHintState = remember { mutableStateOf(false) }
    val requireBizHint by requireBizHintState
    // The scope is tied to this composition, so a login coroutine started from it is cancelled if
    // the screen leaves composition.
    val scope = rememberCoroutineScope()

    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF2B3E50), Color(0xFF1E2D3A), Color(0xFF16232E))))
    ) {
        // A decorative red glow over the top 220dp. It is declared before the Column, so the Box
        // draws it underneath the form.
        Box(
            Modifier
                .fillMaxWidth()
                .height(220.dp)
                .align(Alignment.TopCenter)
                .background(
                    Brush.radialGradient(
                        listOf(Color(0x55E62531), Color.Transparent),
                        radius = 480f,
                    ),
                ),
        )

        // The column scrolls, so the form stays reachable on short screens or with the keyboard
        // open. The padding comes after verticalScroll, so it scrolls along with the content.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 36.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Spacer(Modifier.height(12.dp))
            Text(
                "Quickly",
                color = Color.White,
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-1).sp,
            )
            Text(
                "POS",
                color = Color(0xFFE62531),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 2.sp,
            )
            // The hint under the title follows the mode: staff sign in with business code, contact
            // and PIN; the owner signs in with email and password.
            Text(
                if (modeStaff)
                    "Garson, kasiyer, aşçı: işletme kodu + e-posta/telefon + PIN."
                else
                    "Sahip: e-posta + şifre (Hesap paneli değil, POS oturumu).",
                color = Color(0xFFB8C4CE),
                fontSize = 15.sp,
                lineHeight = 22.sp,
            )

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Switching mode clears any error from the other form. Typed field values are
                // kept, because all of them live outside the mode branch.
                TextButton(onClick = { modeStaff = true; error = null }) {
                    Text("Personel", color = if (modeStaff) Color(0xFFE62531) else Color(0xFF8FA0AE), fontWeight = if (modeStaff) FontWeight.Bold else FontWeight.Normal)
                }
                TextButton(onClick = { modeStaff = false; error = null }) {
                    Text("Sahip", color = if (!modeStaff) Color(0xFFE62531) else Color(0xFF8FA0AE), fontWeight = if (!modeStaff) FontWeight.Bold else FontWeight.Normal)
                }
            }
            // Shown only in staff mode: it tells staff phones to use this tab rather than the
            // station link, which is meant for desktop.
            if (modeStaff) {
                Text(
                    "İstasyon linki masaüstü içindir; personel telefonunda bu sekmeyi kullanın.",
                    color = Color(0xFF8FA0AE),
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }

            Spacer(Modifier.height(4.dp))

            Box(
                Modifier
                    .fillMaxWidth()
                    .background(Color(0xCC1A2833), RoundedCornerShape(20.dp))
                    .padding(18.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The business code field appears in both modes. Input is uppercased on every
                    // keystroke, so typing "ab12" stores "AB12". The label shows the code as
                    // optional only when in owner mode and requireBizHint is false.
                    OutlinedTextField(
                        value = biz,
                        onValueChange = { biz = it.uppercase() },
                        modifier = Modifier.fillMaxWidth(),
                        label = {
                            Text(if (!modeStaff && !requireBizHint) "İşletme kodu (isteğe bağlı)" else "İşletme kodu")
                        },
                        singleLine = true,
                        colors = fieldColors(),
                        shape = RoundedCornerShape(12.dp),
                    )

                    if (modeStaff) {
                        // One field holds either an email or a phone number. usePhone only changes
                        // the label and keyboard type; the text is not cleared when it is toggled.
                        OutlinedTextField(
                            value = staffId,
                            onValueChange = { staffId = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(if (usePhone) "Telefon" else "E-posta") },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = if (usePhone) KeyboardType.Phone else KeyboardType.Email,
                            ),
                            singleLine = true,
                            colors = fieldColors(),
                            shape = RoundedCornerShape(12.dp),
                        )
                        // Flips between phone and email entry for the staff contact; usePhoneState
                        // also goes to the login action.
                        TextButton(onClick = { usePhone = !usePhone }) {
                            Text(
                                if (usePhone) "E-posta ile giriş" else "Telefon ile giriş",
                                color = Color(0xFF8FA0AE),
                                fontSize = 13.sp,
                            )
                        }
                        // Non-digits are dropped and the result is capped at 8 characters. For
                        // example, pasting "12a34-5678 9" keeps the digits "123456789" and stores
                        // "12345678". Together with the length check on submit, a staff PIN that
                        // gets past local checks is 4 to 8 digits.
                        OutlinedTextField(
                            value = staffPin,
                            onValueChange = { staffPin = it.filter(Char::isDigit).take(8) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("PIN") },
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                            singleLine = true,
                            colors = fieldColors(),
                            shape = RoundedCornerShape(12.dp),
                        )
                    } else {
                        // Owner credentials are stored exactly as typed, with no trimming or
                        // filtering.
                        OutlinedTextField(
                            value = email,
                            onValueChange = { email = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("E-posta") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                            singleLine = true,
                            colors = fieldColors(),
                            shape = RoundedCornerShape(12.dp),
                        )
                        OutlinedTextField(
                            value = password,
                            onValueChange = { password = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Şifre") },
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            singleLine = true,
                            colors = fieldColors(),
                            shape = RoundedCornerShape(12.dp),
                        )
                    }

                    // The message sits inside the card, between the inputs and the button or
                    // spinner.
                    error?.let { Text(it, color = Color(0xFFFFB4B8), fontSize = 13.sp) }

                    // While loading, the button is replaced by the spinner, so it cannot be
                    // pressed again until loading becomes false.
                    if (loading) {
                        CircularProgressIndicator(
                            Modifier
                                .align(Alignment.CenterHorizontally)
                                .size(36.dp),
                            color = Color(0xFFE62531),
                        )
                    } else {
                        // Validation runs before anything is launched. On failure it sets error
                        // and returns, leaving loading false.
                        Button(
                            onClick = {
                                error = null
                                if (modeStaff) {
                                    // isBlank treats whitespace-only input as empty. A PIN like
                                    // "123" is rejected here even though the field accepts it.
                                    // Owner mode checks only email and password; the business code
                                    // is not required there.
                                    if (biz.isBlank() || staffId.isBlank() || staffPin.length < 4) {
                                        error = "İşletme kodu, iletişim ve PIN gerekli"
                                        // Returns from the onClick lambda only, skipping the
                                        // loading flag and the launch.
                                        return@Button
                                    }
                                } else if (email.isBlank() || password.isBlank()) {
                                    error = "E-posta ve şifre gerekli"
                                    return@Button
                                }
                                loading = true
                                scope.launch {
                                    // A new action is built with all the state holders and called
                                    // right away inside the coroutine.
                                    StationBindLoginAction(
                                        store, onBound, withShellAndroid, modeStaffState, baseState, bizState,
                                        usePhoneState, staffIdState, staffPinState, emailState, passwordState,
                                        requireBizHintState, errorState, loadingState,
                                    )()
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(52.dp),
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE62531)),
                        ) {
                            // Button label: sign in.
                            Text(
                                "Giriş yap",
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }

            // Shows or hides the server address and station link section below.
            TextButton(
                onClick = { showAdvanced = !showAdvanced },
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) {
                // The label reads "hide advanced" or "advanced · server / station link", depending
                // on the toggle.
                Text(
                    if (showAdvanced) "Gelişmişi gizle" else "Gelişmiş · sunucu / istasyon linki",
                    color = Color(0xFF8FA0AE),
                    fontSize = 13.sp,
                )
            }

            // The section fades and slides in on show; hiding uses AnimatedVisibility's default
            // exit.
            AnimatedVisibility(visible = showAdvanced, enter = fadeIn() + slideInVertically()) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // onValueChange is a StationBindBaseSetter built on each recomposition around
                    // baseState, not a lambda writing base directly.
                    OutlinedTextField(
                        value = base,
                        onValueChange = StationBindBaseSetter(baseState),
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Sunucu adresi") },
                        singleLine = true,
                        colors = fieldColors(),
                        shape = RoundedCornerShape(12.dp),
                    )
                    // Same pattern: edits go through StationBindLinkSetter into linkUrlState.
                    OutlinedTextField(
                        value = linkUrl,
                        onValueChange = StationBindLinkSetter(linkUrlState),
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("İstasyon linki") },
                        singleLine = true,
                        colors = fieldColors(),
                        shape = RoundedCornerShape(12.dp),
                    )
                    // The link path runs directly on click, not inside scope.launch. It receives
                    // errorState but not loadingState, so no spinner is shown for it.
                    Button(
                        onClick = StationBindLinkSubmit(store, onBound, withShellAndroid, linkUrlState, baseState, errorState),
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF243646)),
                    ) { Text("Linkle bağlan", fontWeight = FontWeight.Medium) }
                }
            }

            // Footer caption, centred across the full width.
            Text(
                "pos.example · OTA güncellemeli",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                color = Color(0xFF6A7A88),
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * A PIN entry screen that keeps no state of its own. Unlike the PIN field on the bind form, it
 * applies no digit filtering or length cap here. The stored value is whatever the caller keeps
 * from onValue.
 */
@Composable
fun PinScreen(
    value: String,
    onValue: (String) -> Unit,
    error: String?,
    onSubmit: (String) -> Unit,
    onSetPin: (String) -> Unit,
) {
    // The PIN screen uses a simpler two-stop gradient than the bind screen, with its content
    // centred.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF2B3E50), Color(0xFF1E2D3A)))),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Quickly", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text("Personel PIN", color = Color(0xFFB8C4CE), fontSize = 14.sp)
            // The field shows the caller's value and passes each raw edit to onValue.
            OutlinedTextField(
                value = value,
                onValueChange = onValue,
                label = { Text("PIN") },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
                colors = fieldColors(),
                shape = RoundedCornerShape(12.dp),
            )
            // A null error hides the message line.
            if (error != null) Text(error, color = Color(0xFFE62531))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Submits the value currently shown, with no local check of length or content.
                Button(onClick = { onSubmit(value) }, shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE62531))) {
                    Text("Giriş", fontWeight = FontWeight.SemiBold)
                }
                // Gives the same current value to onSetPin; the button label reads "first PIN".
                TextButton(onClick = { onSetPin(value) }) {
                    Text("İlk PIN")
                }
            }
        }
    }
}
