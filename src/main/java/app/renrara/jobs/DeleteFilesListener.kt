/*
 * Calls e() on each entry of the received result's b list, in order.
 */
package app.renrara.jobs

import c.c.b.c.m.g
import c.c.d.g0.y

object DeleteFilesListener : g<y> {

    override fun a(it: y) {
        for(item in it.b){
            item.e()
        }
    }

}
