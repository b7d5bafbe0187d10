/*
 * Holds one stored WebAuthn credential with its id, user handle, username and record.
 */
package nl.solvitec.partials.web

import com.webauthn4j.credential.CredentialRecord

data class StoredCredential(
    val credentialId: ByteArray,
    val userHandle: ByteArray,
    val username: String,
    val credentialRecord: CredentialRecord
)
