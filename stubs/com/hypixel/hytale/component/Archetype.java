// Stand-in of the Hytale server (stubs/, not the game): the empty archetype, a query that matches every entity.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

public class Archetype<S> implements Query<S> {

    public static <S> Archetype<S> empty() {
        return new Archetype<>();
    }
}
