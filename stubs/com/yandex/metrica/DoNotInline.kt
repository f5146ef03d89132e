// Stand-in for the analytics library's marker annotation (not served): tells its shrinker to keep a class as it is.
package com.yandex.metrica

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class DoNotInline
