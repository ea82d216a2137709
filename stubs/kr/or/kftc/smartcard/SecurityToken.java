// Stand-in for the NFC security token library's token class, which cannot be had; see README.md.
package kr.or.kftc.smartcard;

/**
 * Stand-in for the NFC security token library (which cannot be had); only its name is used.
 */
public class SecurityToken {
}
