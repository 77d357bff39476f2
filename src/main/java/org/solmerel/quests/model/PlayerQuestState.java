package org.solmerel.quests.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One player's daily roll date, guild membership flag and active quests. The quest list is
 * changed in place by QuestService.
 */
public class PlayerQuestState {
    private final List<PlayerQuest> quests = new ArrayList<>();
    private String dailyDate;
    private boolean guildMember;

    /**
     * The ISO date of the current daily roll, or null when none was rolled yet.
     */
    public String getDailyDate() {
        return dailyDate;
    }

    public void setDailyDate(String dailyDate) {
        this.dailyDate = dailyDate;
    }

    public boolean isGuildMember() {
        return guildMember;
    }

    public void setGuildMember(boolean guildMember) {
        this.guildMember = guildMember;
    }

    public List<PlayerQuest> getQuests() {
        return quests;
    }
}
