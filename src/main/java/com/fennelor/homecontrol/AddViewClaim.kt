package com.fennelor.homecontrol

// The claim callback the add screen hands to the provisioner.
class AddViewClaim(private val store: LipiStore) : suspend (String) -> Result<Unit> {
    /**
     * The store's Result is returned as is, with nothing wrapped or retried here.
     */
    override suspend fun invoke(c: String): Result<Unit> = store.claim(c)
}
