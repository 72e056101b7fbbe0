// Stand-in of the Hytale server (stubs/, not the game): which entities a system sees.
package com.hypixel.hytale.component.query;

public interface Query<S> {
}
