package kr.or.kftc.smartcard;

/**
 * Stand-in for the NFC security token library (which cannot be had); only its name is used.
 */
public class SecurityToken {
}
