/*
 * Declares an empty interface with no members to implement.
 */
package com.tencent.matrix.lifecycle.supervisor

interface b_2
