// Stand-in of the Hytale server (stubs/, not the game): the key of one kind of component or resource.
package com.hypixel.hytale.component;

public class ComponentType<S, T> {
}
