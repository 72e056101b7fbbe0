// Stand-in of the Hytale server (stubs/, not the game): where a system runs among the others.
package com.hypixel.hytale.component.dependency;

public interface Dependency<S> {
}
