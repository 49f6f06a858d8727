/*
 * Mutable extras whose map starts out holding another extras' entries.
 */
package app.extras

class MutableExtras : BaseExtras {
    constructor() : this(EmptyExtras)
    constructor(initialExtras: BaseExtras) {
        map.putAll(initialExtras.map)
    }
}
