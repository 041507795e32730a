/*
 * Shows the client sign-in form and picks its stage from which state is set: plain login, INN
 * entry once registration is required, the found contractor's registration form, or the two-step
 * access recovery when a conflict exists. All form state lives in remembered holders that are
 * passed together to submitClientAccess, which runs in the screen's coroutine scope. The recovery
 * button goes through recoverClientAccess instead. Both helpers get the onAuthenticated callback.
 * The loading flag disables the action button while either request runs.
 */
package com.norvitra.rmk.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Pairs of the value stored in clientType and the chip label shown for it; the chip row below is
 * built in this order.
 */
private val clientTypes = listOf("company" to "Компания", "entrepreneur" to "ИП", "person" to "Частное лицо")

/**
 * Login by phone; an unknown phone goes on to registration (INN, the contractor found, name,
 * manager code, client type), and an INN that already has a client goes to access recovery.
 */
@Composable
internal fun ClientAccessScreen(palette: ThemePalette, onAuthenticated: (ClientSession) -> Unit) {
    // Remembered for the screen's lifetime, so one HTTP client and one CrmAuth serve every submit.
    val auth = remember { CrmAuth(createPlatformHttpClient()) }
    val scope = rememberCoroutineScope()
    val textColor = schemeTextColor(palette)
    // The holders themselves, not their values, are passed to the submit helpers, so those helpers
    // can read and change the form's state.
    val registrationRequired = remember { mutableStateOf(false) }
    val phone = remember { mutableStateOf("") }
    val alertMessage = remember { mutableStateOf("") }
    val lookup = remember { mutableStateOf<ClientContractorLookup?>(null) }
    val lookingUp = remember { mutableStateOf(false) }
    val inn = remember { mutableStateOf("") }
    val accessConflict = remember { mutableStateOf<ClientAccessConflict?>(null) }
    val recoveryName = remember { mutableStateOf("") }
    val conflictNameStep = remember { mutableStateOf(false) }
    val fullName = remember { mutableStateOf("") }
    val managerCode = remember { mutableStateOf("") }
    val clientType = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    // Clears the previous alert and sets loading before launching, so the button shows progress at
    // once. The trailing Unit makes the lambda a () -> Unit instead of returning the Job.
    val submit = {
        alertMessage.value = ""
        loading.value = true
        scope.launch {
            submitClientAccess(
                auth, onAuthenticated, registrationRequired, phone, alertMessage, lookup, lookingUp, inn,
                accessConflict, recoveryName, conflictNameStep, fullName, managerCode, clientType, loading,
            )
        }
        Unit
    }
    Column(
        modifier = Modifier.fillMaxSize().background(palette.background).systemBarsPadding().imePadding()
            .verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("RMK", color = palette.tapBorder, fontSize = 40.sp, fontWeight = FontWeight.Black)
        Text("Вход для клиентов", color = textColor, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // The phone is locked once registration is required, so the INN and registration steps
        // stay tied to the phone that was checked. Each edit passes through
        // russianPhoneInputDigits before it is stored.
        AccessField("Телефон", phone.value, textColor, KeyboardType.Phone, enabled = !registrationRequired.value) {
            phone.value = russianPhoneInputDigits(it)
        }
        val conflict = accessConflict.value
        val contractor = lookup.value
        // Branch order decides the stage: a conflict wins over a found contractor, which wins over
        // plain INN entry, and login is the fallback. For example, a conflict with
        // conflictNameStep still false shows only the explanation and the representative button.
        when {
            conflict != null && !conflictNameStep.value -> {
                Text("Компания уже подключена к клиенту ${conflict.clientName} с другим телефоном.", color = textColor)
                // This button only moves to the name step; nothing is sent yet.
                AccessButton("Я представитель компании", palette, loading.value) { conflictNameStep.value = true }
            }
            conflict != null -> {
                Text("Укажите имя представителя, чтобы перенести доступ на этот телефон.", color = textColor)
                AccessField("Имя представителя", recoveryName.value, textColor) { recoveryName.value = it }
                AccessButton("Восстановить доступ", palette, loading.value) {
                    alertMessage.value = ""
                    loading.value = true
                    // The conflict captured in this composition is passed in, so the request
                    // carries the token that belongs to the client named on screen.
                    scope.launch { recoverClientAccess(auth, conflict, onAuthenticated, recoveryName, alertMessage, loading) }
                }
            }
            contractor != null -> {
                Text(contractor.legalName, color = textColor, fontWeight = FontWeight.Bold)
                Text(
                    "ИНН ${contractor.inn} · КПП ${contractor.kpp} · ОГРН ${contractor.ogrn}\n${contractor.legalAddress}",
                    color = textColor.copy(alpha = 0.7f),
                    fontSize = 13.sp,
                )
                AccessField("Ваше имя", fullName.value, textColor) { fullName.value = it }
                // The hint appears only for a non-blank name that normalizeClientNameForUi rejects
                // with null, so an empty field shows no warning.
                if (fullName.value.isNotBlank() && normalizeClientNameForUi(fullName.value) == null) {
                    Text("Имя: буквы, пробел, дефис или апостроф", color = palette.tapBorder, fontSize = 12.sp)
                }
                AccessField("Код менеджера", managerCode.value, textColor, KeyboardType.Number) {
                    // Keeps at most three digits. For example, typing "a1234" stores "123".
                    managerCode.value = it.filter(Char::isDigit).take(3)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A chip click sets clientType to that chip's key. No chip sets it back to
                    // null.
                    clientTypes.forEach { (key, label) ->
                        FilterChip(
                            selected = clientType.value == key,
                            onClick = { clientType.value = key },
                            label = { Text(label) },
                        )
                    }
                }
                AccessButton("Создать аккаунт", palette, loading.value, submit)
            }
            registrationRequired.value -> {
                Text("Телефон не найден. Укажите ИНН компании для регистрации.", color = textColor)
                // Non-digits are dropped and the value is capped at 12 characters.
                AccessField("ИНН", inn.value, textColor, KeyboardType.Number) { inn.value = it.filter(Char::isDigit).take(12) }
                // Disabled while a submit runs and also while lookingUp is set.
                AccessButton("Проверить ИНН", palette, loading.value || lookingUp.value, submit)
            }
            else -> AccessButton("Войти", palette, loading.value, submit)
        }
        // Hidden while loading, so the stage can't be reset under a running request. The reset
        // clears the lookup, the conflict and the alert and unlocks the phone. It keeps inn,
        // conflictNameStep and the typed names, code and type.
        if (registrationRequired.value && !loading.value) {
            TextButton(onClick = {
                registrationRequired.value = false
                lookup.value = null
                accessConflict.value = null
                alertMessage.value = ""
            }) { Text("Другой телефон", color = palette.roomsHeader) }
        }
        // Messages from both request paths appear here, and each new request clears this first.
        if (alertMessage.value.isNotBlank()) {
            Text(alertMessage.value, color = palette.tapBorder, fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * Single-line outlined field. Only the Phone keyboard type gets RussianPhoneVisualTransformation,
 * which changes what is displayed but not the stored value.
 */
@Composable
private fun AccessField(
    label: String,
    value: String,
    textColor: Color,
    keyboardType: KeyboardType = KeyboardType.Text,
    enabled: Boolean = true,
    onValueChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (keyboardType == KeyboardType.Phone) RussianPhoneVisualTransformation else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        textStyle = TextStyle(color = textColor),
    )
}

/**
 * Full-width button in the palette accent. While busy it is disabled and shows a spinner in place
 * of its title, so a second tap can't start a duplicate request.
 */
@Composable
private fun AccessButton(title: String, palette: ThemePalette, busy: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(
            containerColor = palette.tapBorder,
            contentColor = contrastingContentColor(palette.tapBorder),
        ),
    ) {
        if (busy) {
            CircularProgressIndicator(Modifier.size(20.dp), color = contrastingContentColor(palette.tapBorder), strokeWidth = 2.dp)
        } else {
            Text(title, fontWeight = FontWeight.Bold)
        }
    }
}
