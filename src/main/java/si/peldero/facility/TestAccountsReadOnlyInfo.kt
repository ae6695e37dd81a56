package si.peldero.facility

/**
 * The read-only test account the jenkinsTest flavour signs in with, against the local emulators.
 */
object TestAccountsReadOnlyInfo : AbstractAccountInfo(
    username = "maid",
    realmCode = "demo",
    password = "secret",
    accessToken = "",
    accessTokenExpiration = 0L,
    realmName = "demo",
    defaultFacilityId = 1L,
    userId = "7",
    locale = "en",
    languageId = "1",
    isMultipleRealm = false,
    isCloudApi = true,
    realmUrl = "facility.example",
    resetId = "",
    iconUrl = ""
)
