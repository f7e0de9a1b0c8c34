public final class Fighter {
	int[] stats;
	ScriptInterpreter animator;
	byte active;
	private BattleScene engine;
	public DataPack character;
	private boolean flipped;
	private boolean started;
	public byte queued;
	public int strength;
	public int moveTimer;
	public Fighter opponent;
	private int pendingAction;
	private int pendingAltAction;
	private int inputBuffer;
	private int distance;
	private int hitChance;
	private int lastAction;
	private int repeatCount;
	private int anchorX;
	private int anchorY;
	// centre of the last overlap found by overlaps()
	private static int hitCenterX;
	private static int hitCenterY;

	public Fighter(final BattleScene engine, final int slot) {
		this.engine = engine;
		this.stats = new int[25];
		this.stats[1] = slot;
		this.active = -1;
		this.animator = null;
		this.character = null;
	}

	/**
	 * Returns -1 when no character is attached.
	 */
	public final int getFrameState() {
		if (this.animator == null) {
			return -1;
		}
		return this.animator.scriptVars[0];
	}

	/**
	 * The stats array itself is given to the script as bank 3 and as counters, so script writes
	 * land directly in this fighter's stats. linkOpponent must come after this call, since it
	 * needs the interpreter.
	 */
	public final void setCharacter(final DataPack data) {
		this.character = data;
		this.animator = new ScriptInterpreter(this.engine);
		this.animator.setProgram(this.character.opCodes, this.character.opOffsets, this.character.opFlags, this.character.opTypes, this.character.opValues);
		this.animator.setBank(3, this.stats);
		this.animator.counters = this.stats;
		this.flipped = false;
		this.started = false;
	}

	public final void linkOpponent(final Fighter opponent) {
		this.opponent = opponent;
		this.animator.setBank(4, opponent.stats);
	}

	public final void reset(final int action, final int x, final int y, final int facing) {
		this.animator.start(action);
		this.stats[4] = x;
		this.stats[5] = y;
		this.stats[3] = facing;
		this.stats[23] = 0;
		this.active = 0;
		// 268435455 is the "no command" value throughout.
		this.pendingAltAction = 268435455;
		this.inputBuffer = 0;
		this.hitChance = 0;
		this.lastAction = action;
		this.queued = -1;
	}

	public final void startWithFlags(final boolean flipped, final int action, final int x, final int y, final int flags) {
		this.started = true;
		this.flipped = flipped;
		this.stats[21] = action;
		this.stats[20] = 1;
		// Bit 0x4 empties stat 16 and bit 0x8 fills it to 50. They are applied in that order, so
		// 0x8 wins when both are set.
		this.stats[16] = ((flags & 0x4) == 0x0) ? this.stats[16] : 0;
		this.stats[16] = ((flags & 0x8) == 0x0) ? this.stats[16] : 50;
		// Bit 0x2 raises stat 6 by half, capped at 200 (120 becomes 180, 150 becomes 200). Bit 0x1
		// then sets it to 200 outright.
		this.stats[6] = ((flags & 0x2) == 0x0) ? this.stats[6] : Math.min(200, this.stats[6] * 3 / 2);
		this.stats[6] = ((flags & 0x1) == 0x0) ? this.stats[6] : 200;
		// Adds the 4-bit field at position strength of each constant. strength must stay within
		// 0..7, because Java masks the shift count and larger values wrap round to other fields.
		this.anchorX = x + ((4338740 >> (this.strength << 2)) & 0xF);
		this.anchorY = y + ((5521971 >> (this.strength << 2)) & 0xF);
		this.moveTimer = 0;
	}

	public final void begin(final boolean flipped, final int flags) {
		this.started = true;
		this.flipped = flipped;
		// Same stat 6 flag rules as startWithFlags.
		this.stats[6] = ((flags & 0x2) == 0x0) ? this.stats[6] : Math.min(200, this.stats[6] * 3 / 2);
		this.stats[6] = ((flags & 0x1) == 0x0) ? this.stats[6] : 200;
		this.stats[23] = 0;
		this.stats[22] = 0;
		this.stats[19] = 0;
		this.queued = 0;
		// Stat 24 starts full; update refills it to no more than 50.
		this.stats[24] = 50;
	}

	public final void release() {
		this.stats[22] = 0;
		this.opponent = null;
		if (this.animator != null) {
			this.animator.clear();
		}
		this.animator = null;
		this.character = null;
		this.active = -1;
	}

	/**
	 * Only an opponent in frame state 2 is restarted on action 1, with its stat 22 cleared.
	 */
	public final void resetOpponent() {
		if (this.opponent.getFrameState() == 2) {
			this.opponent.stats[22] = 0;
			this.opponent.animator.start(1);
		}
	}

	/**
	 * Returns 3 when stat 6 is 0 or less and the state is not 9, and 1 when alive in state 4.
	 * Otherwise it returns 0, including at 0 in state 9.
	 */
	final int getStatus() {
		if (this.stats[6] <= 0) {
			if (this.stats[11] != 9) {
				return 3;
			}
		} else if (this.stats[11] == 4) {
			return 1;
		}
		return 0;
	}

	private void tryRetreat() {
		if (GameCanvas.randomRange(-this.distance, 100) <= this.hitChance && this.tryCounter(2)) {
			return;
		}
		if (this.stats[5] == 0 && GameCanvas.randomRange(0, this.distance) < 40) {
			this.pendingAltAction = 55;
			return;
		}
		this.tryBlockLow();
	}

	private void tryBlockMid() {
		int n;
		if ((n = GameCanvas.randomRange(0, this.distance)) == 0) {
			this.pendingAction = 50;
			return;
		}
		if (n < 10) {
			this.pendingAction = 51;
			return;
		}
		if (n < this.character.aiParams[4]) {
			this.pendingAltAction = 54;
			return;
		}
		this.inputBuffer = 102;
		this.pendingAltAction = 268435455;
	}

	private void tryBlockLow() {
		int n;
		if ((n = GameCanvas.randomRange(-20, this.hitChance)) > 0) {
			this.pendingAction = 50;
			return;
		}
		if (n > -10) {
			this.pendingAltAction = 52;
			return;
		}
		this.pendingAltAction = 268435455;
		this.inputBuffer = 68;
	}

	/**
	 * n raises the odds of the first option. The held command is always cleared first, and the
	 * method returns true only when it chose something. The first option needs stat 16 at 50,
	 * state 0 or 10, and distance within aiParams[2].
	 */
	private boolean tryCounter(final int n) {
		this.pendingAltAction = 268435455;
		int n2;
		if ((n2 = GameCanvas.randomRange(-100, this.hitChance + n * 10)) > 0 && this.stats[16] == 50 && (this.stats[11] == 0 || this.stats[11] == 10) && this.distance <= this.character.aiParams[2]) {
			this.animator.setTargetValue(-1);
			this.pendingAction = 48;
			this.pendingAltAction = 48;
			return true;
		}
		if (this.stats[16] >= 10 && GameCanvas.randomRange(0, this.distance) > this.character.aiParams[3] + this.stats[16]) {
			this.pendingAction = 48;
			this.pendingAltAction = 0;
			return true;
		}
		if (GameCanvas.randomRange(0, this.distance) < this.character.aiParams[4]) {
			this.pendingAction = (((GameCanvas.randomInt() & 0x1) == 0x0) ? 56 : 53);
			return true;
		}
		return false;
	}

	/**
	 * n is a primary command and n2 a held one; 268435455 means none. The codes -1..-4 are
	 * shorthand for 50, 52, 56 and 54. Nothing is accepted unless bit 0x4 of stat 23 is set, yet
	 * stat 12 is cleared on every call.
	 */
	final void setCommand(final int n, final int n2) {
		this.stats[12] = 268435455;
		if ((this.stats[23] & 0x4) == 0x0) {
			return;
		}
		if (n != 268435455) {
			int n3 = n;
			switch (n) {
				case -4: {
					n3 = 54;
					break;
				}
				case -3: {
					n3 = 52;
					break;
				}
				case -2: {
					n3 = 56;
					break;
				}
				case -1: {
					n3 = 50;
					break;
				}
			}
			// Commands 48..57 are appended to the stat 14 history used for pattern matching; any
			// other command resets the history.
			if (48 <= n3 && n3 <= 57) {
				this.stats[14] = BattleScene.encodeDigit(n3, this.stats[14]);
			} else {
				this.stats[14] = 0;
			}
			// A primary command cancels any held command.
			this.stats[13] = 268435455;
			this.stats[12] = n3;
			return;
		}
		int n4 = n2;
		switch (n2) {
			case -4: {
				n4 = 54;
				break;
			}
			case -3: {
				n4 = 52;
				break;
			}
			case -2: {
				n4 = 56;
				break;
			}
			case -1: {
				n4 = 50;
				break;
			}
		}
		this.stats[13] = n4;
	}

	public final void update() {
		if (this.animator != null) {
			if (this.flipped) {
				// computer-controlled: choose the next command
				final Fighter fighter = this;
				this.pendingAction = 268435455;
				if (fighter.inputBuffer > 0) {
					// inputBuffer is a queue of 4-bit entries read lowest first, each turned into
					// a command by (entry % 10) + 48. For example, 1384 is 0x568 and yields 56,
					// 54, 53 on successive updates. A zero entry in the middle yields 48, but
					// trailing zero entries end the queue.
					fighter.pendingAction = (fighter.inputBuffer & 0xF) % 10 + 48;
					fighter.inputBuffer >>= 4;
					fighter.pendingAltAction = 268435455;
				} else if ((fighter.stats[23] & 0x4) != 0x0) {
					final int n;
					// Against an opponent in state 9, the AI drops held commands and chooses
					// nothing.
					if ((n = fighter.opponent.stats[11]) == 9) {
						fighter.pendingAltAction = 268435455;
					} else if (fighter.engine.level == 3) {
						switch (n) {
							case 0:
							case 10:
							case 11: {
								if (fighter.stats[4] < 0 || fighter.stats[4] - fighter.opponent.stats[4] <= 55) {
									fighter.pendingAltAction = 268435455;
									fighter.pendingAction = 268435455;
									break;
								}
								fighter.pendingAltAction = 54;
								fighter.pendingAction = 268435455;
								break;
							}
						}
					} else {
						final int n2 = fighter.stats[11];
						fighter.distance = Math.abs(fighter.stats[4] - fighter.opponent.stats[4]);
						final int frameState = fighter.getFrameState();
						// repeatCount counts consecutive updates spent in the same frame state.
						// The branches below use it to break out of long repeats.
						if (fighter.lastAction == frameState) {
							final Fighter fighter2 = fighter;
							++fighter2.repeatCount;
						} else {
							fighter.repeatCount = 0;
							fighter.lastAction = frameState;
						}
						// The stat 6 difference is scaled to -100..100 (both sides lie in 0..200),
						// offset by randomRange(-10, 30), then clamped to 0..100. For example, 150
						// against 50 gives 50 plus the offset.
						fighter.hitChance = GameCanvas.clamp((fighter.stats[6] - fighter.opponent.stats[6]) * 100 / 200 + GameCanvas.randomRange(-10, 30), 0, 100);
						switch (n2) {
							case 0: {
								switch (n) {
									case 0:
									case 10:
									case 11:
									case 15: {
										final Fighter fighter3 = fighter;
										if (GameCanvas.randomRange(0, 12) < fighter3.repeatCount) {
											fighter3.repeatCount %= 12;
											break;
										}
										if (GameCanvas.randomRange(0, fighter3.distance) <= fighter3.hitChance * (fighter3.stats[22] + 1) && fighter3.tryCounter(1)) {
											break;
										}
										if (fighter3.distance > 6000 && GameCanvas.randomRange(-50, 50) > fighter3.stats[16]) {
											fighter3.pendingAltAction = 56;
											break;
										}
										if (GameCanvas.randomRange(-100, 100) <= fighter3.hitChance) {
											fighter3.tryBlockMid();
											break;
										}
										fighter3.tryBlockLow();
										break;
									}
								}
								break;
							}
							case 6: {
								switch (n) {
									case 0:
									case 6:
									case 7:
									case 8:
									case 10:
									case 11:
									case 12:
									case 15: {
										final Fighter fighter4 = fighter;
										if (GameCanvas.randomRange(0, 70) < fighter4.distance) {
											fighter4.pendingAltAction = 268435455;
											break;
										}
										fighter4.pendingAltAction = 55;
										break;
									}
								}
								break;
							}
							case 10: {
								switch (n) {
									case 0:
									case 10:
									case 11:
									case 15: {
										final Fighter fighter5 = fighter;
										if (GameCanvas.randomRange(0, fighter5.distance) > 40) {
											fighter5.repeatCount %= 18;
											break;
										}
										if (GameCanvas.randomRange(-100, fighter5.distance) < fighter5.hitChance && fighter5.tryCounter(1)) {
											break;
										}
										if (fighter5.distance > 6000 && GameCanvas.randomRange(-50, 50) > fighter5.stats[16]) {
											fighter5.pendingAltAction = 56;
											break;
										}
										if (GameCanvas.randomRange(-100, 100) < fighter5.hitChance) {
											fighter5.pendingAltAction = 268435455;
											break;
										}
										fighter5.tryBlockLow();
										break;
									}
								}
								break;
							}
							case 11: {
								switch (n) {
									case 0:
									case 10:
									case 11:
									case 15: {
										final Fighter fighter6 = fighter;
										if (GameCanvas.randomRange(0, 24) < fighter6.repeatCount) {
											fighter6.repeatCount %= 24;
											break;
										}
										if (GameCanvas.randomRange(-100, fighter6.distance) < fighter6.hitChance && fighter6.tryCounter(1)) {
											break;
										}
										if (fighter6.distance > 6000 && GameCanvas.randomRange(-50, 50) > fighter6.stats[16]) {
											fighter6.pendingAltAction = 56;
											break;
										}
										if (GameCanvas.randomRange(-100, 100) < fighter6.hitChance) {
											fighter6.tryBlockMid();
											break;
										}
										fighter6.pendingAltAction = 268435455;
										break;
									}
								}
								break;
							}
							case 12: {
								switch (n) {
									case 0:
									case 1:
									case 2:
									case 3:
									case 4:
									case 6:
									case 7:
									case 8:
									case 10:
									case 11:
									case 12:
									case 15: {
										final Fighter fighter7 = fighter;
										if (GameCanvas.randomRange(-100, fighter7.distance) <= fighter7.hitChance) {
											fighter7.pendingAction = 53;
											break;
										}
										break;
									}
								}
								break;
							}
						}
						switch (n) {
							case 1:
							case 2:
							case 3:
							case 4: {
								switch (n2) {
									case 6: {
										final Fighter fighter29 = fighter;
										if (GameCanvas.randomRange(0, 20) < fighter29.repeatCount) {
											fighter29.tryRetreat();
											break;
										}
										break;
									}
									case 0:
									case 10:
									case 11: {
										fighter.tryRetreat();
										break;
									}
								}
								break;
							}
							case 5: {
								switch (n2) {
									case 0:
									case 10:
									case 11: {
										final Fighter fighter30 = fighter;
										if (fighter.stats[16] >= 10 && GameCanvas.randomRange(-fighter30.distance, 100) <= fighter30.hitChance) {
											fighter30.pendingAltAction = 268435455;
											fighter30.inputBuffer = 1384;
											break;
										}
										if (fighter30.stats[5] == 0 && (GameCanvas.randomInt() & 1) == 0x0) {
											fighter30.pendingAltAction = 55;
											fighter30.inputBuffer = 0;
											break;
										}
										fighter30.pendingAltAction = 52;
										fighter30.inputBuffer = 0;
										break;
									}
								}
								break;
							}
							case 6: {
								switch (n2) {
									case 0:
									case 10:
									case 11: {
										final Fighter fighter31 = fighter;
										if (GameCanvas.randomRange(-50, 50) > fighter31.stats[16]) {
											fighter31.pendingAction = 56;
											break;
										}
										if (GameCanvas.randomRange(-100 - fighter31.distance, fighter31.distance) <= fighter31.hitChance && fighter31.tryCounter(1)) {
											break;
										}
										if (GameCanvas.randomRange(-100, 100) <= fighter31.hitChance) {
											fighter31.tryBlockMid();
											break;
										}
										fighter31.tryBlockLow();
										break;
									}
								}
								break;
							}
							case 7: {
								switch (n2) {
									case 0:
									case 10:
									case 11: {
										final Fighter fighter32 = fighter;
										if (GameCanvas.randomRange(-100 - fighter32.distance, fighter32.distance) <= fighter32.hitChance << 1 && fighter32.tryCounter(3)) {
											break;
										}
										if (GameCanvas.randomRange(-50, 50) <= fighter32.stats[16]) {
											fighter32.tryBlockMid();
											break;
										}
										fighter32.pendingAltAction = 56;
										break;
									}
								}
								break;
							}
							case 8: {
								switch (n2) {
									case 0:
									case 1:
									case 10:
									case 11: {
										final Fighter fighter33 = fighter;
										if (GameCanvas.randomRange(-100 - fighter33.distance, fighter33.distance) <= fighter33.hitChance << 1 && fighter33.tryCounter(2)) {
											break;
										}
										if (GameCanvas.randomRange(-50, 50) > fighter33.stats[16]) {
											fighter33.pendingAction = 56;
											break;
										}
										if (GameCanvas.randomRange(-100, 100) <= fighter33.hitChance) {
											fighter33.tryBlockMid();
											break;
										}
										fighter33.tryBlockLow();
										break;
									}
								}
								break;
							}
							case 12: {
								switch (n2) {
									case 0:
									case 10:
									case 11: {
										final Fighter fighter34 = fighter;
										if (GameCanvas.randomRange(0, fighter34.distance) <= fighter34.hitChance || GameCanvas.randomRange(-100, 100) <= fighter34.hitChance) {
											break;
										}
										fighter34.tryBlockLow();
										break;
									}
								}
								break;
							}
						}
					}
				}
				fighter.setCommand(fighter.pendingAction, fighter.pendingAltAction);
			}
			if (this.started) {
				final Fighter fighter8 = this;
				final int n3 = fighter8.animator.scriptVars[0];
				byte b;
				// picks the animation to start next; -1 keeps the current one
				decided: {
					// The order of the blocks sets priority: held commands 52, 54 and 55 come
					// first, then the character's command table, then the fixed primary commands,
					// then the return to state 2. Reordering the blocks changes which input wins.
					switch (fighter8.stats[13]) {
						case 52: {
							switch (n3) {
								case 2:
								case 3: {
									fighter8.stats[22] = 0;
									fighter8.opponent.stats[22] = 0;
									b = 4;
									break decided;
								}
							}
							break;
						}
						case 54: {
							switch (n3) {
								case 2:
								case 4: {
									fighter8.stats[22] = 0;
									fighter8.opponent.stats[22] = 0;
									b = 3;
									break decided;
								}
							}
							break;
						}
						case 55: {
							switch (n3) {
								// In state 12, a held 55 falls through to the command table
								// instead of being handled here.
								case 12: {
									break;
								}
								case 2:
								case 3:
								case 4: {
									fighter8.stats[22] = 0;
									fighter8.opponent.stats[22] = 0;
									b = 21;
									break decided;
								}
								default: {
									if (fighter8.stats[5] == 0 && fighter8.stats[6] > 0) {
										fighter8.stats[22] = 0;
										fighter8.animator.setTargetValue(21);
									}
									b = -1;
									break decided;
								}
							}
							break;
						}
					}
					// A table entry fires when its state matches the current frame and stat 22 has
					// reached its minimum time. Kind 15 compares the exact key in stat 12; other
					// kinds match against the stat 14 history.
					int i = 0;
					while (i < fighter8.character.commandCount) {
						if (fighter8.character.commandState[i] == n3 && fighter8.character.commandMinTime[i] <= fighter8.stats[22]) {
							if ((fighter8.character.commandKind[i] == 15) ? (fighter8.stats[12] == fighter8.character.commandArg[i] + 48) : BattleScene.matchesNibble(fighter8.stats[14], fighter8.character.commandArg[i], fighter8.character.commandKind[i])) {
								// A zero high nibble in the flags consumes the history. A nonzero
								// low nibble starts the action now instead of queueing it with
								// setTargetValue.
								if ((fighter8.character.commandFlags[i] & 0xF0) == 0x0) {
									fighter8.stats[14] = 0;
								}
								if ((fighter8.character.commandFlags[i] & 0xF) != 0x0) {
									b = fighter8.character.commandAction[i];
									break decided;
								}
								fighter8.animator.setTargetValue(fighter8.character.commandAction[i]);
								b = -1;
								break decided;
							}
						}
						++i;
					}
					if (fighter8.stats[12] == 48) {
						switch (n3) {
							case 2:
							case 3:
							case 4: {
								if (fighter8.stats[16] == 50) {
									b = 29;
									break decided;
								}
								if (fighter8.stats[16] >= 10) {
									b = 30;
									break decided;
								}
								break;
							}
						}
					}
					if (fighter8.stats[12] == 49) {
						switch (n3) {
							case 2:
							case 3:
							case 4: {
								b = 6;
								break decided;
							}
						}
					}
					if (fighter8.stats[12] == 50) {
						switch (n3) {
							case 2: {
								fighter8.stats[14] = 0;
								b = 16;
								break decided;
							}
						}
					}
					if (fighter8.stats[12] == 51) {
						switch (n3) {
							case 2: {
								fighter8.stats[14] = 0;
								b = 18;
								break decided;
							}
						}
					}
					if (fighter8.stats[12] == 56) {
						fighter8.stats[14] = 0;
						switch (n3) {
							case 2:
							case 3:
							case 4: {
								b = 28;
								break decided;
							}
							case 25: {
								// With bit 0x4 of stat 23 cleared, setCommand ignores input and
								// the AI stops choosing until the bit is set again, so the chained
								// move cannot be interrupted.
								fighter8.stats[23] &= 0xFFFFFFFB;
								fighter8.animator.setTargetValue(31);
								b = -1;
								break decided;
							}
							case 26:
							case 27:
							case 31:
							case 32: {
								fighter8.stats[23] &= 0xFFFFFFFB;
								fighter8.animator.setTargetValue(28);
								b = -1;
								break decided;
							}
							case 28: {
								fighter8.stats[23] &= 0xFFFFFFFB;
								fighter8.animator.setTargetValue(25);
								b = -1;
								break decided;
							}
						}
					}
					if (fighter8.stats[12] == 53) {
						fighter8.stats[14] = 0;
						switch (n3) {
							case 2:
							case 3:
							case 4: {
								b = 27;
								break decided;
							}
							case 16:
							case 18: {
								fighter8.stats[23] &= 0xFFFFFFFB;
								fighter8.animator.setTargetValue(24);
								b = -1;
								break decided;
							}
							case 25:
							case 28:
							case 31:
							case 32: {
								fighter8.stats[23] &= 0xFFFFFFFB;
								fighter8.animator.setTargetValue(27);
								b = -1;
								break decided;
							}
							case 27: {
								fighter8.stats[23] &= 0xFFFFFFFB;
								fighter8.animator.setTargetValue(26);
								b = -1;
								break decided;
							}
							case 26: {
								fighter8.stats[23] &= 0xFFFFFFFB;
								fighter8.animator.setTargetValue(32);
								b = -1;
								break decided;
							}
							case 17:
							case 19: {
								if (fighter8.strength != 5) {
									b = 24;
									break decided;
								}
								break;
							}
						}
					}
					// While a held command other than 0 is pending, the current animation is kept
					// instead of returning to state 2.
					if (fighter8.stats[13] != 268435455 && fighter8.stats[13] != 0) {
						b = -1;
						break decided;
					}
					switch (n3) {
						default: {
							b = -1;
							break;
						}
						case 3:
						case 4:
						case 13:
						case 21: {
							b = 2;
							break;
						}
					}
				}
				final byte b2 = b;
				if (b >= 0) {
					this.animator.start(b2);
				}
			}
			// The position from before this frame's script run is kept in stats 8 and 9.
			this.stats[8] = this.stats[4];
			this.stats[9] = this.stats[5];
			if (this.stats[19] > 0) {
				final int[] stats = this.stats;
				final int n4 = 19;
				--stats[n4];
			}
			// Stat 24 refills by 1 per update up to 50, but not while in state 6.
			if (this.stats[24] < 50 && this.stats[11] != 6) {
				final int[] stats2 = this.stats;
				final int n5 = 24;
				++stats2[n5];
			}
			// From here on draw renders the fighter; it skips it until the first update after
			// reset.
			this.active = 1;
			this.animator.execute();
		}
	}

	public final void draw(final int n, final int n2) {
		// active is -1 before reset and 0 until the first update.
		if (this.active <= 0) {
			return;
		}
		if ((this.stats[23] & 0x8) > 0) {
			return;
		}
		if (this.stats[20] == 1 && (this.stats[23] & 0x20) == 0x0) {
			int n3;
			// The shadow image (76..78) is chosen by height: |y| >> 4, capped at 2. For example, a
			// y of -40 gives 2.
			if ((n3 = Math.abs(this.stats[5]) >> 4) > 2) {
				n3 = 2;
			}
			GameCanvas.graphics.drawImage(this.engine.imageBank.getImage(n3 + 76), this.stats[4] + n, n2 - 2, 3);
		}
		if (this.stats[3] == -1) {
			// mirrored: flip each piece's transform and offset
			final DataPack character = this.character;
			final int n4 = this.stats[2];
			final int n5 = this.stats[4] + n;
			final int n6 = this.stats[5] + n2;
			final int n7 = n5;
			final int n8 = n4;
			final DataPack characterData = character;
			// Mirrored pieces are placed at x - offsetX - width + 1. The width is taken from
			// regionH when transform is 4 or more, since those transforms swap the axes. The
			// transform is remapped through one 4-bit field per value, so it must lie in 0..7.
			for (int i = characterData.frameStart[n8], j = 0; j < characterData.frameLength[n8]; ++j, ++i) {
				final int n9 = 0xFF & characterData.pieceIndex[i];
				try {
					// A piece that fails to draw is skipped, so the rest of the frame still
					// appears.
					GameCanvas.graphics.drawRegion(characterData.sheet, characterData.regionX[n9] & 0xFF, characterData.regionY[n9] & 0xFF, characterData.regionW[n9] & 0xFF, characterData.regionH[n9] & 0xFF, 1732579378 >> (characterData.transform[i] << 2) & 0xF, n7 - characterData.offsetX[i] - (0xFF & ((characterData.transform[i] < 4) ? characterData.regionW[n9] : characterData.regionH[n9])) + 1, n6 + characterData.offsetY[i], 20);
				}
				catch (Exception ex) {}
			}
			return;
		}
		final DataPack character2 = this.character;
		final int n10 = this.stats[2];
		final int n11 = this.stats[4] + n;
		final int n12 = this.stats[5] + n2;
		final int n13 = n11;
		final int n14 = n10;
		final DataPack characterData2 = character2;
		for (int k = characterData2.frameStart[n14], l = 0; l < characterData2.frameLength[n14]; ++l, ++k) {
			final int n15 = 0xFF & characterData2.pieceIndex[k];
			try {
				GameCanvas.graphics.drawRegion(characterData2.sheet, characterData2.regionX[n15] & 0xFF, characterData2.regionY[n15] & 0xFF, characterData2.regionW[n15] & 0xFF, characterData2.regionH[n15] & 0xFF, characterData2.transform[k], n13 + characterData2.offsetX[k], n12 + characterData2.offsetY[k], 20);
			}
			catch (Exception ex2) {}
		}
	}

	public final boolean checkHit(final Fighter fighter) {
		// An attack is live only while stat 17 is nonzero. Bit 0x1 of the target's stat 23 makes
		// the target unhittable.
		if (this.stats[17] == 0) {
			return false;
		}
		if ((fighter.stats[23] & 0x1) > 0) {
			return false;
		}
		final int n = this.stats[2];
		final byte b;
		// A zero attackWidth means this frame has no hit box.
		if ((b = this.character.attackWidth[n]) == 0) {
			return false;
		}
		final int n2 = fighter.stats[2];
		final int n3 = this.stats[4];
		final int n4 = this.stats[5];
		final byte b2 = this.character.attackX[n];
		final byte b3 = this.character.attackY[n];
		final byte b4 = this.character.attackHeight[n];
		final byte b5 = this.character.attack2X[n];
		final byte b6 = this.character.attack2Y[n];
		final byte b7 = this.character.attack2Width[n];
		final byte b8 = this.character.attack2Height[n];
		final int n5 = fighter.stats[4];
		final int n6 = fighter.stats[5];
		final byte b9 = fighter.character.bodyX[n2];
		final byte b10 = fighter.character.bodyY[n2];
		final byte b11 = fighter.character.bodyWidth[n2];
		final byte b12 = fighter.character.bodyHeight[n2];
		final byte b13 = fighter.character.body2X[n2];
		final byte b14 = fighter.character.body2Y[n2];
		final byte b15 = fighter.character.body2Width[n2];
		final byte b16 = fighter.character.body2Height[n2];
		// When facing 1, the attack boxes extend right from stat 4 and the target's body boxes are
		// mirrored; otherwise the attack boxes are mirrored. The target's own stat 3 is not
		// consulted. Second boxes take part only when their width is nonzero. The first overlap
		// found decides hitCenterX/Y.
		if (this.stats[3] == 1) {
			if (overlaps(n3 + b2, b3 + n4, b, b4, n5 - b9 - b11 + 1, b10 + n6, b11, b12)) {
				return true;
			}
			if (b7 != 0 && overlaps(n3 + b5, b6 + n4, b7, b8, n5 - b9 - b11 + 1, b10 + n6, b11, b12)) {
				return true;
			}
			if (b15 != 0) {
				if (overlaps(n3 + b2, b3 + n4, b, b4, n5 - b13 - b15 + 1, b14 + n6, b15, b16)) {
					return true;
				}
				if (b7 != 0 && overlaps(n3 + b5, b6 + n4, b7, b8, n5 - b13 - b15 + 1, b14 + n6, b15, b16)) {
					return true;
				}
			}
		}
		else {
			if (overlaps(n3 - b2 - b + 1, b3 + n4, b, b4, n5 + b9, b10 + n6, b11, b12)) {
				return true;
			}
			if (b7 != 0 && overlaps(n3 - b5 - b7 + 1, b6 + n4, b7, b8, n5 + b9, b10 + n6, b11, b12)) {
				return true;
			}
			if (b15 != 0) {
				if (overlaps(n3 - b2 - b + 1, b3 + n4, b, b4, n5 + b13, b14 + n6, b15, b16)) {
					return true;
				}
				if (b7 != 0 && overlaps(n3 - b5 - b7 + 1, b6 + n4, b7, b8, n5 + b13, b14 + n6, b15, b16)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Relies on hitCenterX/Y as left by the checkHit call that found this hit, so no other overlap
	 * test may run in between. Sparks are spawned at that point.
	 */
	public final void applyHit(final Fighter fighter) {
		GameCanvas.showOverlay(((GameCanvas.randomInt() & 0x1) == 0x1) ? MainCanvas.screenButton : MainCanvas.exitButton);
		++this.stats[22];
		if (fighter.stats[11] == 14) {
			++fighter.stats[22];
			fighter.stats[17] = 0;
			return;
		}
		fighter.stats[22] = 0;
		final int n = this.stats[18];
		final int n2 = this.stats[17];
		// The attack values are read and then zeroed, so checkHit returns false for the same
		// attack on later frames and it lands only once.
		this.stats[18] = 0;
		this.stats[17] = 0;
		// Kind 15 spawns no spark, and in applyDamage it takes nothing from stat 6.
		final int n4 = (n != 15) ? 1 : 0;
		// Stat 24 absorbs at most 10 per hit. If it stays at or above 0, the target only loses 1
		// and plays 22. Otherwise it is floored at 0 and the full hit lands; for example, 8 - 10 =
		// -2.
		if (fighter.stats[11] == 6) {
			final Fighter fighter2 = fighter;
			fighter2.stats[24] -= Math.min(n2, 10);
			if (fighter.stats[24] >= 0) {
				fighter.applyDamage(1, 22);
				if (this.stats[20] == 1 && this.stats[11] == 1 && this.stats[5] == 0) {
					this.animator.setTargetValue(15);
					this.animator.start(15);
				}
				final Fighter spawnUnit2;
				if (n4 != 0 && (spawnUnit2 = this.engine.spawnUnit(this.engine.pool, 4, Fighter.hitCenterX, Fighter.hitCenterY, this.stats[3])) != null) {
					spawnUnit2.queued = 1;
				}
				return;
			}
			fighter.stats[24] = 0;
		}
		int frameState;
		if ((frameState = fighter.getFrameState()) == 11 && this.stats[20] == 2 && fighter.stats[5] >= 0) {
			return;
		}
		int n5 = n;
		switch (n) {
			// Kind 7 becomes 8 when the target is off the ground (y below zero), or is in state 8
			// outside frames 14 and 7.
			case 7: {
				if (fighter.stats[5] < 0) {
					n5 = 8;
					break;
				}
				if (fighter.stats[11] == 8 && frameState != 14 && frameState != 7) {
					n5 = 8;
					break;
				}
				break;
			}
		}
		// Damage is the attack value plus the opponent's anchorX minus the target's own anchorY,
		// both of which are set in startWithFlags.
		fighter.applyDamage(n2 + fighter.opponent.anchorX - fighter.anchorY, n5);
		final Fighter spawnUnit;
		if (n4 != 0 && (spawnUnit = this.engine.spawnUnit(this.engine.pool, 3, Fighter.hitCenterX, Fighter.hitCenterY, this.stats[3])) != null) {
			spawnUnit.queued = 1;
		}
	}

	private void applyDamage(final int n, int n2) {
		this.stats[23] &= 0xFFFFFFEF;
		if (n2 != 15) {
			final int[] stats = this.stats;
			final int n3 = 6;
			stats[n3] -= n;
			// Each point of damage up to 12 adds 4 to the stat 19 countdown; for example, 20
			// damage adds 48. update lowers it by 1 per frame.
			this.stats[19] += Math.min(12, n) << 2;
		}
		// Rage is raised before the zero check, so the finishing blow still counts. Chip hits (22)
		// give the target 0 and the opponent 1; other hits give 1 and 2.
		this.adjustRage((n2 == 22) ? 0 : 1);
		if (this.opponent.stats[11] != 4) {
			this.opponent.adjustRage((n2 == 22) ? 1 : 2);
		}
		// Stat 6 never stays negative, and reaching zero always replaces the requested animation
		// with 9.
		if (this.stats[6] <= 0) {
			this.stats[6] = 0;
			n2 = 9;
		}
		this.animator.start(n2);
	}

	/**
	 * Has no effect once stat 6 is 0 or less; otherwise it adds 40, capped at 200.
	 */
	public final void heal(final int n) {
		if (this.stats[6] <= 0) {
			return;
		}
		this.stats[6] = GameCanvas.clamp(this.stats[6] + 40, 0, 200);
	}

	private void adjustRage(final int n) {
		this.stats[16] = GameCanvas.clamp(this.stats[16] + n, 0, 50);
	}

	/**
	 * Rectangles are x, y, width, height. Edges are inclusive, so boxes that only touch still
	 * count as overlapping. On a hit, the centre of the shared area is stored in hitCenterX/Y. For
	 * example, spans 10..30 and 25..35 give (25 + 30) >> 1 = 27.
	 */
	private static boolean overlaps(final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
		if (n + n3 < n5) {
			return false;
		}
		if (n2 + n4 < n6) {
			return false;
		}
		if (n5 + n7 < n) {
			return false;
		}
		if (n6 + n8 < n2) {
			return false;
		}
		Fighter.hitCenterX = ((Math.max(n, n5) + Math.min(n + n3, n5 + n7)) >> 1);
		Fighter.hitCenterY = ((Math.max(n2, n6) + Math.min(n2 + n4, n6 + n8)) >> 1);
		return true;
	}
}
