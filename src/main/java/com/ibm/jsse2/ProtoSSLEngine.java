/*
 * Abstract base type with no members.
 */
package com.ibm.jsse2;

abstract class ProtoSSLEngine {
}
