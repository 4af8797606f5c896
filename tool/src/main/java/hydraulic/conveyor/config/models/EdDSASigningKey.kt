package hydraulic.conveyor.config.models

import java.security.KeyPair

/** An Ed25519 key, as Sparkle update feeds are signed with. */
class EdDSASigningKey(keyPair: KeyPair) : CodeSigningKey(keyPair)
