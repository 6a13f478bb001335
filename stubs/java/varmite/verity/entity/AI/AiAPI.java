/*
 * Stand-in for the companion mod's AI API: only the flag that cancels the speech under way.
 */
package varmite.verity.entity.AI;

public class AiAPI {

    public static volatile boolean cancelCurrentSpeech = false;
}
