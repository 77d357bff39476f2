/*
 * Kinds of player action a quest can count, checked by QuestDefinition.matches.
 */
package org.solmerel.quests.model;

public enum QuestType {
    BREAK_BLOCK,
    PLACE_BLOCK,
    KILL_MOB,
    KILL_PLAYER,
    FISH,
    CRAFT_ITEM,
    COLLECT_ITEM,
    GAIN_XP,
    ENCHANT_ITEM,
    CONSUME_ITEM
}
