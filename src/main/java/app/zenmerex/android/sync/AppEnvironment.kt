package app.zenmerex.android.sync

import app.zenmerex.android.persistence.NamedRealm
import app.zenmerex.android.persistence.StorageRealm

/**
 * The backend environment: `production` is the real backend, `next` is a
 * separate dev deploy.
 *
 * Each build bakes a default backend; a switchable build may hop between
 * backends at runtime. [storageSuffix] keeps each backend's local store apart.
 */
enum class AppEnvironment(val raw: String) {
    /**
     * raw feeds both NamedRealm and fromRaw, so changing it changes the store name and which
     * stored strings parse.
     */
    Next("next"),
    Production("production");

    /** The backend URL for this environment. */
    val backendURL: String get() = when (this) {
        Production -> PRODUCTION_URL
        Next -> NEXT_URL
    }

    /** [backendURL], unless the system property [BACKEND_URL_PROPERTY] names another backend. */
    val effectiveBackendURL: String get() = System.getProperty(BACKEND_URL_PROPERTY) ?: backendURL

    /** A human label for status UI. */
    val label: String get() = when (this) {
        Production -> "Production"
        Next -> "Next"
    }

    /** The Logbook a backend is named for, in user-facing copy. */
    val logbookLabel: String get() = when (this) {
        Production -> "your real Logbook"
        Next -> "the dev Logbook"
    }

    /** The local-storage suffix for this backend: empty on this build's baked
     *  backend; a `-next`/`-production` stamp otherwise, so each backend owns
     *  its own store. */
    fun storageSuffix(baked: AppEnvironment): String =
        if (this == baked) "" else "-$raw"

    /** The local [StorageRealm] for this backend on this build, parameterised
     *  on the build's baked backend. */
    fun storage(baked: AppEnvironment): StorageRealm =
        NamedRealm(raw, storageSuffix(baked))

    companion object {
        /** The setting that points the app at another backend (tests and the start command set it). */
        const val BACKEND_URL_PROPERTY = "zenmerex.backendUrl"

        /** Production backend URL. */
        const val PRODUCTION_URL = "https://prod.backend.example"

        /** Separate dev backend URL. */
        const val NEXT_URL = "https://next.backend.example"

        /** The backend baked into this build. */
        val bakedBackendURL: String = NEXT_URL

        /** The auth callback scheme baked into this build. */
        val authCallbackScheme: String = "zenmerex-next"

        // Exact string match: any URL other than PRODUCTION_URL, including an unknown one, maps to
        // Next.
        fun bakedFor(backendURL: String): AppEnvironment =
            if (backendURL == PRODUCTION_URL) Production else Next

        // With NEXT_URL baked this is Next, so Next.storageSuffix(baked) is "" and
        // Production.storageSuffix(baked) is "-production".
        val baked: AppEnvironment = bakedFor(bakedBackendURL)

        /** true on a build that may hop between backends at runtime. */
        val isSwitchable: Boolean = true

        // Returns null for null or any unmatched string; matching is exact and case-sensitive.
        fun fromRaw(raw: String?): AppEnvironment? = entries.firstOrNull { it.raw == raw }
    }
}
