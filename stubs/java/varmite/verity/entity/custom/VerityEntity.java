/*
 * Stand-in for the companion mod's entity, which the cloud-voice add-on passes along; nothing is
 * read.
 */
package varmite.verity.entity.custom;

public class VerityEntity {
}
