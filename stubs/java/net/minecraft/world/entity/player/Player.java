/*
 * Stand-in for the game's player, which the cloud-voice add-on passes along; nothing is read.
 */
package net.minecraft.world.entity.player;

public class Player {
}
