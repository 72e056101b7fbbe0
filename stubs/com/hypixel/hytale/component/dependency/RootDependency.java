// Stand-in of the Hytale server (stubs/, not the game): "run after the others"; the stand-in runs systems
// in the order they were registered.
package com.hypixel.hytale.component.dependency;

import java.util.Set;

public class RootDependency<S> implements Dependency<S> {

    public static <S> Set<Dependency<S>> lastSet() {
        return Set.of(new RootDependency<>());
    }
}
