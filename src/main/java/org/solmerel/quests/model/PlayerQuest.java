/*
 * Holds one player's progress and claim flag for a quest id; progress never goes below zero, and
 * each addition is capped at the max the caller passes.
 */
package org.solmerel.quests.model;

public class PlayerQuest {
    private final String questId;
    private int progress;
    private boolean claimed;

    public PlayerQuest(String questId, int progress, boolean claimed) {
        this.questId = questId;
        this.progress = Math.max(0, progress);
        this.claimed = claimed;
    }

    public String getQuestId() {
        return questId;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Negative amounts count as zero; e.g. progress 8, amount 5, max 10 gives 10.
     */
    public void addProgress(int amount, int max) {
        this.progress = Math.min(max, progress + Math.max(0, amount));
    }

    /**
     * A null definition counts as incomplete.
     */
    public boolean isComplete(QuestDefinition definition) {
        return definition != null && progress >= definition.amount();
    }

    public boolean isClaimed() {
        return claimed;
    }

    public void setClaimed(boolean claimed) {
        this.claimed = claimed;
    }
}
