// Stand-in of the Hytale server (stubs/, not the game): handed to the systems, which only pass it along.
package com.hypixel.hytale.component;

public class CommandBuffer<S> {
}
