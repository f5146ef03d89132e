package com.valtetor.sudoku.managers;

/**
 * No members; coins are credited through UserMgr.earnCoins.
 */
public class CoinMgr {
}
