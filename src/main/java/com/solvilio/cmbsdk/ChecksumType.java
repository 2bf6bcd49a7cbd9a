package com.solvilio.cmbsdk;

/** The checksum a DMCC header announces: none, or an XOR byte before the footer. */
enum ChecksumType {
    NoChecksum,
    XorAtFooter
}
