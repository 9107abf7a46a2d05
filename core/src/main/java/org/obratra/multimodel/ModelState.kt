/*
 * Holds one model per class in a list. Reads return the first model of a given type, and plus
 * swaps in a model of exactly the same class.
 */
package org.obratra.multimodel

import kotlin.reflect.KClass

/**
 * The state of a store that holds several models, one of each type. A reducer builds the next one with [plus].
 */
class ModelState(val models: List<Any>) {
    /**
     * first throws NoSuchElementException when no model matches.
     */
    inline fun <reified M> get(): M = models.first { it is M } as M

    /**
     * isInstance also matches subclasses, whereas plus compares exact classes.
     */
    fun <M : Any> get(modelClass: KClass<M>): M = modelClass.java.cast(models.first { modelClass.isInstance(it) })

    /** A new state with [model] in place of the model of its type. */
    operator fun plus(model: Any) = ModelState(models.filterNot { it::class == model::class } + model)
}
