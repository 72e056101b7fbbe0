// Stand-in of the Hytale server (stubs/, not the game): a group of systems that run together.
package com.hypixel.hytale.component;

public class SystemGroup<S> {
}
