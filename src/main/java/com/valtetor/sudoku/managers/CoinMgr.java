package com.valtetor.sudoku.managers;

/**
 * No members; in the code shown, coins are credited through UserMgr.earnCoins.
 */
public class CoinMgr {
}
