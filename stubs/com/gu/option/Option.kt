// Stand-in for com.gu:option, which the Maven registry does not serve: the members that
// dirchooser 3.2 calls (some, none, option, get, foreach with a UnitFunction).
package com.gu.option

fun interface UnitFunction<T> {
    fun apply(value: T)
}

class Option<T> private constructor(private val value: T?) {
    fun get(): T = value ?: throw NoSuchElementException("Option is none")

    fun foreach(function: UnitFunction<T>) {
        if (value != null) function.apply(value)
    }

    companion object {
        @JvmStatic
        fun <T> some(value: T): Option<T> = Option(value)

        @JvmStatic
        fun <T> none(): Option<T> = Option(null)

        @JvmStatic
        fun <T> option(value: T?): Option<T> = Option(value)
    }
}
