/*
 * Immutable quest settings; matches accepts an event of the same type whose target equals this
 * target ignoring case, or any target when this one is ANY.
 */
package org.solmerel.quests.model;

public record QuestDefinition(
        String id,
        String name,
        QuestType type,
        String target,
        int amount,
        String description,
        int rewardXp
) {
    public boolean matches(QuestType eventType, String eventTarget) {
        if (type != eventType) {
            return false;
        }
        return "ANY".equalsIgnoreCase(target) || target.equalsIgnoreCase(eventTarget);
    }
}
