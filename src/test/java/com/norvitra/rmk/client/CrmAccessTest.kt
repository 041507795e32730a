/*
 * Drives client access and profile calls through CrmAuth and CrmClientProfile, over a real
 * platform HTTP client talking to the running server. Access tests go through submitClientAccess
 * with an AccessForm that holds the same mutable states the access screen passes in. Each submit
 * advances the flow one step: phone login, then an INN check, then registration or a conflict,
 * which recoverClientAccess resolves. Server data outlives a test, so a test that changes an
 * account puts it back where other tests depend on it. A closed client proves which checks run
 * before any request is made.
 */
package com.norvitra.rmk.client

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Access and profile calls through the app's own HTTP client against the running stub server. */
class CrmAccessTest {
    private val client = createPlatformHttpClient()
    private val auth = CrmAuth(client)

    /** The state that the access screen hands to submitClientAccess. */
    private class AccessForm(phone: String) {
        // Set through the callback that submit passes, and null until a login, registration or
        // recovery succeeds.
        val session = mutableStateOf<ClientSession?>(null)
        val registrationRequired = mutableStateOf(false)
        val phone = mutableStateOf(phone)
        val alert = mutableStateOf("")
        val lookup = mutableStateOf<ClientContractorLookup?>(null)
        val lookingUp = mutableStateOf(false)
        val inn = mutableStateOf("")
        val conflict = mutableStateOf<ClientAccessConflict?>(null)
        val recoveryName = mutableStateOf("")
        val conflictNameStep = mutableStateOf(true)
        val fullName = mutableStateOf("")
        val managerCode = mutableStateOf("")
        val clientType: MutableState<String?> = mutableStateOf(null)
        // Starts as true, and a completed submit is expected to clear it.
        val loading = mutableStateOf(true)

        // Passes every state of the form in the order submitClientAccess takes them, with the
        // session written through a callback rather than passed as a state.
        suspend fun submit(auth: CrmAuth) = submitClientAccess(
            auth, { session.value = it }, registrationRequired, phone, alert, lookup, lookingUp, inn,
            conflict, recoveryName, conflictNameStep, fullName, managerCode, clientType, loading,
        )
    }

    @Test
    fun knownPhoneLogsInWithMatrixSessionAndProfile() = runBlocking<Unit> {
        // The phone is entered with mask punctuation, which the login normalizes before it is
        // sent.
        val form = AccessForm("+7 (926) 000-00-02")
        form.submit(auth)
        val session = form.session.value!!
        assertTrue(session.userId.startsWith("@cl-2:"))
        assertEquals("https://matrix.example", session.homeserverUrl)
        assertEquals("Пётр Орлов", session.profile.fullName)
        assertEquals("Клиент", session.profile.role)
        // This client may read cases but not create them.
        assertTrue(session.hasPermission("cases.read"))
        assertFalse(session.hasPermission("cases.create"))
        assertFalse(form.loading.value)
    }

    @Test
    fun unknownPhoneRegistersThroughInnCheck() = runBlocking<Unit> {
        val form = AccessForm("+7 999 555-00-11")
        // An unknown phone does not log in. It switches the form to registration and leaves the
        // session null.
        form.submit(auth)
        assertTrue(form.registrationRequired.value)
        assertNull(form.session.value)
        form.inn.value = "6671000000"
        // With registration required and an INN filled in, the next submit looks up the company
        // and stores the result in lookup.
        form.submit(auth)
        assertEquals("ООО «Уральский камень»", form.lookup.value?.legalName)
        // Extra spaces in the name are collapsed, as the assertion on the session's name shows.
        form.fullName.value = "  Анна   Белова "
        form.managerCode.value = "102"
        form.clientType.value = "company"
        form.submit(auth)
        assertEquals("Анна Белова", form.session.value?.profile?.fullName)
        // The new account now logs in by phone.
        assertTrue(auth.loginClient("79995550011").isSuccess)
    }

    @Test
    fun conflictRecoversAccessUnderTheNewPhone() = runBlocking<Unit> {
        val form = AccessForm("+7 999 777-00-01")
        form.submit(auth)
        // This INN already belongs to another client, so the check yields a conflict instead of a
        // lookup.
        form.inn.value = "7801234567"
        form.submit(auth)
        assertNull(form.lookup.value)
        assertEquals("Галина Кузнецова", form.conflict.value?.clientName)
        // The recovery name is prefilled from the conflict, and the form skips the name step.
        assertEquals("Галина Кузнецова", form.recoveryName.value)
        assertFalse(form.conflictNameStep.value)
        form.recoveryName.value = "Ольга Кузнецова"
        recoverClientAccess(auth, form.conflict.value!!, { form.session.value = it }, form.recoveryName, form.alert, form.loading)
        assertEquals("Ольга Кузнецова", form.session.value?.profile?.fullName)
        // The recovered profile carries the new name and the phone from this form, normalized to
        // digits.
        assertEquals("79997770001", form.session.value?.profile?.phone)
        // The token is spent: a second recovery is refused with the server's detail.
        recoverClientAccess(auth, form.conflict.value!!, {}, form.recoveryName, form.alert, form.loading)
        assertEquals("Ссылка восстановления устарела", form.alert.value)
    }

    @Test
    fun contractorLookupByInn() = runBlocking<Unit> {
        // The dashes in the INN are ignored before the lookup.
        val lookup = auth.lookupContractor("77-07-083893").getOrThrow()
        assertEquals("ООО «Северный ветер»", lookup.legalName)
        assertEquals("770701001", lookup.kpp)
        assertTrue(lookup.exists)
        assertEquals("Компания с таким ИНН не найдена", auth.lookupContractor("1234567890").exceptionOrNull()?.message)
    }

    @Test
    fun profileLoadsAndChangesNameAndPhone() = runBlocking<Unit> {
        val profile = CrmClientProfile(client)
        val session = auth.loginClient("79161234567").getOrThrow()
        assertEquals("Иван Смирнов", profile.load(session).getOrThrow().fullName)
        assertEquals("Иван Смирнов-Младший", profile.update(session, "Иван Смирнов-Младший").getOrThrow().fullName)
        // A blank name is refused with the server's message.
        assertEquals("Имя слишком короткое", profile.update(session, " ").exceptionOrNull()?.message)
        assertEquals("79161234500", profile.updatePhone(session, "+7 916 123-45-00").getOrThrow().phone)
        assertEquals("Этот телефон уже занят", profile.updatePhone(session, "79260000002").exceptionOrNull()?.message)
        // Restores the original phone, because other tests log in with 79161234567.
        profile.updatePhone(session, "79161234567").getOrThrow()
    }

    @Test
    fun inputIsCheckedBeforeAnyRequest() = runBlocking<Unit> {
        // An unreachable address proves that no request is made.
        val offline = CrmAuth(createPlatformHttpClient().also { it.close() })
        assertEquals("Введите номер в формате +7 999 123-45-67", offline.loginClient("12345").exceptionOrNull()?.message)
        assertEquals("ИНН должен содержать 10 или 12 цифр", offline.loginClient("79161234567", "123").exceptionOrNull()?.message)
        assertEquals("ИНН должен содержать 10 или 12 цифр", offline.resolveClientAccess("79161234567", "12345678901").exceptionOrNull()?.message)
        // Local helper that changes one argument at a time from valid defaults and returns the
        // failure message, or null.
        fun register(name: String = "Анна Белова", code: String = "101", type: String = "company") =
            runBlocking { offline.registerClient(name, "79995550099", "6671000000", code, type).exceptionOrNull()?.message }
        // A manager code of two digits fails the three-digit check.
        assertEquals("Код менеджера должен содержать три цифры", register(code = "10"))
        assertEquals("Выберите тип клиента", register(type = " "))
        assertEquals("Введите корректное имя", register(name = "A1"))
        assertEquals("Введите корректное имя представителя",
            offline.recoverClientAccess(ClientAccessConflict("x", "y"), "Б").exceptionOrNull()?.message)
    }

    @Test
    fun serverErrorsShowTheirDetailOrFallBackToTheStatus() = runBlocking<Unit> {
        val form = AccessForm("+7 916 123-45-67")
        // Presetting registration and an INN makes this submit go straight to the INN check, which
        // fails, so the server's detail ends up in the alert.
        form.registrationRequired.value = true
        form.inn.value = "1111111111"
        form.submit(auth)
        assertEquals("Компания с таким ИНН не найдена", form.alert.value)
        // An error body without detail (the session check answers as Matrix does) falls back to the status.
        val expired = ClientSession("not-a-token", "D", "@cl-1:matrix.example", "https://matrix.example", ClientProfile("cl-1", "", "", "", "", emptySet(), true))
        assertEquals("Ошибка сервера (401)", CrmClientProfile(client).load(expired).exceptionOrNull()?.message)
        // The phone already has an account, and the failure carries the detail for that case.
        val failed = auth.registerClient("Анна Белова", "79161234567", "6671000000", "", "company")
        assertEquals("Этот телефон уже зарегистрирован", failed.exceptionOrNull()?.message)
    }
}
