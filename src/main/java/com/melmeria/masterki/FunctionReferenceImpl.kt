package com.melmeria.masterki

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Base of the callback classes written as bound member references: it keeps the receiver they
 * call and the member they stand for (arity, owner, name, JVM signature). Kotlin's own
 * [FunctionReferenceImpl] (imported here) can't be a supertype beside a function type, so each
 * subclass is the plain function type and this holds the rest.
 */
internal abstract class FunctionReferenceImpl(
    val arity: Int,
    protected val receiver: Any?,
    val owner: Class<*>,
    val name: String,
    val signature: String,
    val flags: Int,
)
