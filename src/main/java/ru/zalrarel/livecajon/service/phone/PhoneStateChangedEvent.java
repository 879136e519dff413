/*
 * Immutable event holding one flag, whether the phone is ringing. Equality, hash code and text
 * form all depend only on that flag, so any two events with the same flag compare equal.
 */
package ru.zalrarel.livecajon.service.phone;

public final class PhoneStateChangedEvent {

    private final boolean phoneRinging;

    public PhoneStateChangedEvent(boolean phoneRinging) {
        this.phoneRinging = phoneRinging;
    }

    public final boolean isPhoneRinging() {
        return this.phoneRinging;
    }

    @Override
    public boolean equals(Object other) {
        // The same instance is equal at once; otherwise only another event with the same flag
        // matches, and null fails instanceof.
        if(this != other) {
            if(other instanceof PhoneStateChangedEvent) {
                PhoneStateChangedEvent event = (PhoneStateChangedEvent)other;
                if(this.phoneRinging == event.phoneRinging) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Gives 1 for true and 0 for false, so equal events share a hash.
        return this.phoneRinging ? 1 : 0;
    }

    @Override
    public String toString() {
        return "PhoneStateChangedEvent(phoneRinging=" + this.phoneRinging + ")";
    }
}
