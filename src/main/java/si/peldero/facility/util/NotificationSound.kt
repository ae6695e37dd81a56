/*
 * Lists the notification sound choices, each with a string key. SoundUtil maps System to the
 * platform default notification sound and each other choice to a raw resource, with Standard and
 * Cleaning sharing one file.
 */
package si.peldero.facility.util

enum class NotificationSound(val sound: String) {
    System("system"),
    Silent("silent"),
    Standard("standard"),
    Cleaning("cleaning"),
    Assignment("assignment"),
    AssignmentQuick("quick_assignment"),
    AssignmentQuickLong("quick_assignment_long"),
    AssignmentPriority("assignment_priority"),
    AssignmentPriorityLong("assignment_priority_long"),
    Sound01("sound_01"),
    Sound02("sound_02"),
    Sound03("sound_03"),
    Sound04("sound_04"),
    Sound05("sound_05"),
    Sound06("sound_06"),
    Sound07("sound_07"),
    Sound08("sound_08"),
    Sound09("sound_09"),
    Sound10("sound_10"),
    Sound11("sound_11"),
    Sound12("sound_12"),
    Sound13("sound_13"),
    Sound14("sound_14"),
}
