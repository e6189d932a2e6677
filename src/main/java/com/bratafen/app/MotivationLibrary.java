/*
 * Builds one encouragement sentence by joining an opening, a middle and an ending phrase taken
 * from three fixed ten-entry arrays. Its only entry point, story, wraps any int into 0–999 and
 * reads the hundreds, tens and units digits as the three array indexes. This gives 1,000
 * combinations, and the same index always yields the same sentence.
 */
package com.bratafen.app;

final class MotivationLibrary {

    /**
     * The private constructor stops instances from being created, so the class is reached only
     * through its static method.
     */
    private MotivationLibrary() {
    }

    /**
     * Each of the three arrays needs at least ten entries because story indexes them with a single
     * decimal digit; entries past the tenth would never be chosen.
     */
    private static final String[] OPENINGS = new String[] {
        "Somewhere today, a quiet dream is waking up.",
        "A new chapter often begins before anyone notices.",
        "The strongest journeys sometimes start with one small message.",
        "Your story is still making room for a beautiful surprise.",
        "Someone you love may need one kind word today.",
        "Every meaningful connection begins with a little courage.",
        "The day becomes warmer when people choose to reach out.",
        "Even a slow season can be preparing a powerful beginning.",
        "There is more possibility in this moment than it first appears.",
        "A simple hello can travel farther than you imagine."
    };

    private static final String[] MIDDLES = new String[] {
        "Call the friend whose laugh makes life lighter",
        "check on the family member who has been unusually quiet",
        "share one honest thought with someone you trust",
        "celebrate a small win with the people who support you",
        "remind someone that distance has not erased your care",
        "ask an old friend how their heart is really doing",
        "send encouragement to someone building a difficult dream",
        "make peace where silence has lasted too long",
        "thank the person who helped you when nobody was watching",
        "start the conversation you keep promising yourself you will have"
    };

    private static final String[] ENDINGS = new String[] {
        "because kindness becomes a memory people carry for years.",
        "and let today be remembered for connection instead of delay.",
        "because the right words can make a heavy day feel possible.",
        "and you may discover that they were hoping to hear from you too.",
        "because love grows stronger when it is expressed, not assumed.",
        "and leave the conversation a little more hopeful than you found it.",
        "because small moments of care are how strong communities are built.",
        "and trust that sincere communication is never wasted.",
        "because one genuine message can change the direction of a day.",
        "and remember that belonging begins when someone chooses to show up."
    };

    static String story(int index) {
        // floorMod keeps negative input in 0–999, where % would not: index 1234 wraps to 234 and
        // picks opening 2, middle 3 and ending 4, while index -1 wraps to 999 and picks the last
        // entry of each array.
        int safe = Math.floorMod(index, 1000);
        int opening = safe / 100;
        int middle = (safe / 10) % 10;
        int ending = safe % 10;
        // A space joins the opening to the middle and a comma to the ending, and the ending's own
        // period closes the sentence.
        return OPENINGS[opening] + " " + MIDDLES[middle] + ", " + ENDINGS[ending];
    }
}
