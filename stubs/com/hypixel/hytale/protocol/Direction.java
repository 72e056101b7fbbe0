// Stand-in of the Hytale server (stubs/, not the game): a direction in a packet.
package com.hypixel.hytale.protocol;

public class Direction {
}
