package app.zenmerex.android.persistence

import java.io.File

/** A local store's place on disk: one per backend, so each backend keeps its own data. */
interface StorageRealm {
    /** This realm's directory under [base] (the app passes its files directory). */
    fun directory(base: File): File
}

/** A realm named for its backend; [suffix] stamps a store that is not the build's baked one. */
class NamedRealm(val name: String, val suffix: String) : StorageRealm {
    override fun directory(base: File): File = File(base, "realm-$name$suffix")
}
