/*
 * Abstract base that implements ICipher without adding or implementing any member.
 */
package com.cydelor.network.shine.cipher

abstract class AbstractCipher : ICipher
