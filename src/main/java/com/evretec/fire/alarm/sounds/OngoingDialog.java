package com.evretec.fire.alarm.sounds;

/**
 * A dialog that stays up while a long task runs. The screen only holds (and clears) a reference
 * to one in this build; none is ever shown.
 */
public class OngoingDialog {
}
