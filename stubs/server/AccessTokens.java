// Stands in for the realm's REST server, written for this project (the real server can't be had):
// issues and checks the access tokens, JWTs signed with a key made at start. The app reads only
// their "exp" claim; the stand-in also puts the user (sub), the realm and a token id (jti) in them.
package server;

import java.security.SecureRandom;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

final class AccessTokens {

    static final String CLAIM_REALM = "realm";
    /** Firebase credentials: the password is a JWT whose subject is the e-mail, with the uid. */
    static final String CLAIM_UID = "uid";

    private final byte[] key = new byte[32];
    private final long ttlMillis;
    private final Set<String> revoked = new HashSet<>();

    AccessTokens(long ttlSeconds) {
        new SecureRandom().nextBytes(key);
        this.ttlMillis = ttlSeconds * 1000L;
    }

    String issue(long userId, String realm) {
        Date now = new Date();
        return Jwts.builder()
                .setId(UUID.randomUUID().toString())
                .setSubject(String.valueOf(userId))
                .claim(CLAIM_REALM, realm)
                .setIssuedAt(now)
                .setExpiration(new Date(now.getTime() + ttlMillis))
                .signWith(SignatureAlgorithm.HS256, key)
                .compact();
    }

    String firebasePassword(String email, long userId) {
        Date now = new Date();
        return Jwts.builder()
                .setSubject(email)
                .claim(CLAIM_UID, String.valueOf(userId))
                .setIssuedAt(now)
                .setExpiration(new Date(now.getTime() + ttlMillis))
                .signWith(SignatureAlgorithm.HS256, key)
                .compact();
    }

    /** The claims of a token this server signed, unexpired and not logged out; else JwtException. */
    Claims verify(String token) {
        Claims claims = Jwts.parser().setSigningKey(key).parseClaimsJws(token).getBody();
        if (claims.getId() == null || revoked.contains(claims.getId())) {
            throw new JwtException("token is no longer valid");
        }
        return claims;
    }

    void revoke(Claims claims) {
        revoked.add(claims.getId());
    }
}
