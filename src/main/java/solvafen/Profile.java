/*
 * Plain holder for a player's name and level, the level starting at 1.
 */
package solvafen;

/**
 * Профиль игрока
 */
final class Profile {

    String name = "пусто";
    int level = 1;

}
