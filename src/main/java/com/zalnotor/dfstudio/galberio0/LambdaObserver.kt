/*
 * The LiveData observer over a function (app.auth.LiveDataObserver) under the name the V6 pages use:
 * LambdaObserver(kind, fn) or LambdaObserver(fn).
 */
package com.zalnotor.dfstudio.galberio0

typealias LambdaObserver<T> = app.auth.LiveDataObserver<T>
