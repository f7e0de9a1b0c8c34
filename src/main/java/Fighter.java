/**
 * Holds one fighter's combat state in a 25-slot stats array that is shared with this fighter's
 * ScriptInterpreter, both as bank 3 and as its counters, and with the opponent's interpreter as
 * bank 4. The calls must come in order: setCharacter, then linkOpponent on both fighters, then
 * reset, then startWithFlags or begin, and after that update and draw each tick. When
 * computer-controlled, update first picks command codes from weighted rolls and passes them to
 * setCommand. It then turns stats 12, 13 and 14 into the next animation using fixed rules and the
 * character's command table, and runs the script. checkHit tests the attack boxes against the
 * target's body boxes and stores the overlap centre in static fields, which applyHit then uses to
 * place a spark.
 */
public final class Fighter {
	/**
	 * Slots the Java code uses: 2 frame, 3 facing (1 or -1), 4 and 5 x and y, 6 health (0..200),
	 * 11 state, 12 primary command, 13 held command, 14 digit history, 16 the meter moved by
	 * adjustRage (0..50), 17 and 18 pending damage and its kind, 22 hit timer, 23 flag bits, 24
	 * guard (0..50).
	 */
	int[] stats;
	ScriptInterpreter animator;
	/**
	 * -1 with no character or after release, 0 after reset, 1 once update has run; draw shows the
	 * fighter only when this is above 0.
	 */
	byte active;
	private BattleScene engine;
	public DataPack character;
	private boolean computerControlled;
	private boolean started;
	public byte layer;
	public int characterId;
	public int roundWins;
	public Fighter opponent;
	/**
	 * Command codes chosen by the computer; pendingAction is reset each tick, but pendingAltAction
	 * (the held code) persists until overwritten.
	 */
	private int pendingAction;
	private int pendingAltAction;
	/**
	 * Queue of commands, four bits each with the lowest first; update pops one per tick as (bits %
	 * 10) + 48.
	 */
	private int inputBuffer;
	private int distance;
	/**
	 * Recomputed each computer tick and clamped to 0..100; higher values favour attacking choices.
	 */
	private int hitChance;
	private int lastAction;
	/**
	 * Counts consecutive computer ticks spent in the same frame state; lastAction holds that
	 * state.
	 */
	private int repeatCount;
	private int attackBonus;
	private int defenceBonus;
	// centre of the last overlap found by overlaps()
	private static int hitCenterX;
	private static int hitCenterY;

	/**
	 * The fighter stays inert until setCharacter: animator is null, so getFrameState returns -1
	 * and update does nothing.
	 */
	public Fighter(final BattleScene engine, final int slot) {
		this.engine = engine;
		this.stats = new int[25];
		this.stats[1] = slot;
		this.active = -1;
		this.animator = null;
		this.character = null;
	}

	public final int getFrameState() {
		if (this.animator == null) {
			return -1;
		}
		// Script variable 0 is the frame state that every command rule and AI check compares
		// against.
		return this.animator.scriptVars[0];
	}

	public final void setCharacter(final DataPack data) {
		this.character = data;
		// A fresh interpreter is made for each character, and stats becomes both bank 3 and the
		// counters, so scripts and Java code read and write the same slots.
		this.animator = new ScriptInterpreter(this.engine);
		this.animator.setProgram(this.character.routineCount, this.character.opOffsets, this.character.opFlags, this.character.opTypes, this.character.opValues);
		this.animator.setBank(3, this.stats);
		this.animator.counters = this.stats;
		// started stays false until startWithFlags or begin, so update runs the script but
		// resolves no commands before then.
		this.computerControlled = false;
		this.started = false;
	}

	public final void linkOpponent(final Fighter opponent) {
		this.opponent = opponent;
		// Needs setCharacter first, because animator is dereferenced here.
		this.animator.setBank(4, opponent.stats);
	}

	public final void reset(final int action, final int x, final int y, final int facing) {
		this.animator.start(action);
		this.stats[4] = x;
		this.stats[5] = y;
		this.stats[3] = facing;
		// Clearing stat 23 drops bit 0x4, so setCommand ignores input until that bit is set again.
		this.stats[23] = 0;
		// 0 rather than 1 keeps the fighter hidden until the next update.
		this.active = 0;
		this.pendingAltAction = 268435455;
		this.inputBuffer = 0;
		this.hitChance = 0;
		this.lastAction = action;
		this.layer = -1;
	}

	/**
	 * Flag 0x8 is applied after 0x4, so with both set stat 16 ends at 50. Flag 0x1 overrides 0x2:
	 * with 0x2 alone, 120 health becomes 180 and 150 becomes 200.
	 */
	public final void startWithFlags(final boolean computerControlled, final int side, final int attack, final int defence, final int flags) {
		this.started = true;
		this.computerControlled = computerControlled;
		this.stats[21] = side;
		// Stat 20 at 1 turns on the shadow in draw and is tested in applyHit.
		this.stats[20] = 1;
		this.stats[16] = ((flags & 0x4) == 0x0) ? this.stats[16] : 0;
		this.stats[16] = ((flags & 0x8) == 0x0) ? this.stats[16] : 50;
		this.stats[6] = ((flags & 0x2) == 0x0) ? this.stats[6] : Math.min(200, this.stats[6] * 3 / 2);
		this.stats[6] = ((flags & 0x1) == 0x0) ? this.stats[6] : 200;
		// Adds the 4-bit field at position characterId of each constant. characterId must stay
		// within 0..7, because Java masks the shift count and larger values wrap round to other
		// fields.
		this.attackBonus = attack + ((4338740 >> (this.characterId << 2)) & 0xF);
		this.defenceBonus = defence + ((5521971 >> (this.characterId << 2)) & 0xF);
		this.roundWins = 0;
	}

	/**
	 * Applies the same health flags as startWithFlags but leaves stat 16 and both bonuses
	 * unchanged; it also fills the guard (stat 24) to 50 and clears the timers in 22 and 19.
	 */
	public final void begin(final boolean computerControlled, final int flags) {
		this.started = true;
		this.computerControlled = computerControlled;
		this.stats[6] = ((flags & 0x2) == 0x0) ? this.stats[6] : Math.min(200, this.stats[6] * 3 / 2);
		this.stats[6] = ((flags & 0x1) == 0x0) ? this.stats[6] : 200;
		this.stats[23] = 0;
		this.stats[22] = 0;
		this.stats[19] = 0;
		this.layer = 0;
		this.stats[24] = 50;
	}

	/**
	 * After this, update and draw do nothing, because animator is null and active is -1.
	 */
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

	public final void resetOpponent() {
		// Needs a linked opponent; only an opponent in frame state 2 gets its timer cleared and
		// action 1 restarted.
		if (this.opponent.getFrameState() == 2) {
			this.opponent.stats[22] = 0;
			this.opponent.animator.start(1);
		}
	}

	/**
	 * Returns 3 when health is 0 or less unless state is 9, returns 1 when alive in state 4, and
	 * otherwise returns 0; so a fighter at 0 health in state 9 reports 0.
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
		// tryCounter runs only when this roll passes, because && short-circuits, and bias 2 makes
		// it likelier to pick the first option.
		if (GameCanvas.randomRange(-this.distance, 100) <= this.hitChance && this.tryCounter(2)) {
			return;
		}
		// On the ground (y 0) and with a roll under 40, the fighter holds 55; a smaller distance
		// makes this likelier.
		if (this.stats[5] == 0 && GameCanvas.randomRange(0, this.distance) < 40) {
			this.pendingAltAction = 55;
			return;
		}
		this.tryBlockLow();
	}

	private void tryBlockMid() {
		int roll;
		// Roll 0 gives 50, 1..9 gives 51, and under aiParams[4] holds 54; the first two leave any
		// held code unchanged.
		if ((roll = GameCanvas.randomRange(0, this.distance)) == 0) {
			this.pendingAction = 50;
			return;
		}
		if (roll < 10) {
			this.pendingAction = 51;
			return;
		}
		if (roll < this.character.aiParams[4]) {
			this.pendingAltAction = 54;
			return;
		}
		// 102 queues two 54 commands (0x66: 6 % 10 + 48 = 54 for each nibble), popped on the next
		// two ticks.
		this.inputBuffer = 102;
		this.pendingAltAction = 268435455;
	}

	private void tryBlockLow() {
		int roll;
		// The roll runs from -20 to hitChance, so with hitChance 0 the 50 branch never fires.
		if ((roll = GameCanvas.randomRange(-20, this.hitChance)) > 0) {
			this.pendingAction = 50;
			return;
		}
		if (roll > -10) {
			this.pendingAltAction = 52;
			return;
		}
		this.pendingAltAction = 268435455;
		// 68 is 0x44, which queues two 52 commands.
		this.inputBuffer = 68;
	}

	/**
	 * bias raises the odds of the first option. The held command is always cleared first, and the
	 * method returns true only when it chose something. The first option needs stat 16 at 50,
	 * state 0 or 10, and distance within aiParams[2].
	 */
	private boolean tryCounter(final int bias) {
		this.pendingAltAction = 268435455;
		int roll;
		// The roll's upper end grows by 10 per bias step, so tryRetreat's bias 2 raises it by 20
		// over bias 0.
		if ((roll = GameCanvas.randomRange(-100, this.hitChance + bias * 10)) > 0 && this.stats[16] == 50 && (this.stats[11] == 0 || this.stats[11] == 10) && this.distance <= this.character.aiParams[2]) {
			this.animator.setTargetValue(-1);
			this.pendingAction = 48;
			this.pendingAltAction = 48;
			return true;
		}
		// Needs stat 16 at least 10, and a distance roll above aiParams[3] plus stat 16, so a
		// fuller meter makes this branch rarer. setCommand drops the held 0 because a primary code
		// is set.
		if (this.stats[16] >= 10 && GameCanvas.randomRange(0, this.distance) > this.character.aiParams[3] + this.stats[16]) {
			this.pendingAction = 48;
			this.pendingAltAction = 0;
			return true;
		}
		if (GameCanvas.randomRange(0, this.distance) < this.character.aiParams[4]) {
			// Picks 56 or 53 with even odds from the low random bit.
			this.pendingAction = (((GameCanvas.randomInt() & 0x1) == 0x0) ? 56 : 53);
			return true;
		}
		return false;
	}

	/**
	 * command is a primary command and heldCommand a held one; 268435455 means none. The codes -1..-4 are
	 * shorthand for 50, 52, 56 and 54. Nothing is accepted unless bit 0x4 of stat 23 is set, yet
	 * stat 12 is cleared on every call.
	 */
	final void setCommand(final int command, final int heldCommand) {
		this.stats[12] = 268435455;
		if ((this.stats[23] & 0x4) == 0x0) {
			return;
		}
		// A primary code wins: the held argument is then ignored and stat 13 is reset to none.
		if (command != 268435455) {
			int code = command;
			switch (command) {
				case -4: {
					code = 54;
					break;
				}
				case -3: {
					code = 52;
					break;
				}
				case -2: {
					code = 56;
					break;
				}
				case -1: {
					code = 50;
					break;
				}
			}
			// Codes 48..57 are folded into the stat 14 history by encodeDigit; any other code
			// wipes the history.
			if (48 <= code && code <= 57) {
				this.stats[14] = BattleScene.encodeDigit(code, this.stats[14]);
			} else {
				this.stats[14] = 0;
			}
			this.stats[13] = 268435455;
			this.stats[12] = code;
			return;
		}
		int held = heldCommand;
		switch (heldCommand) {
			case -4: {
				held = 54;
				break;
			}
			case -3: {
				held = 52;
				break;
			}
			case -2: {
				held = 56;
				break;
			}
			case -1: {
				held = 50;
				break;
			}
		}
		// On the held path stat 12 stays at none from the first line, and the history in stat 14
		// is left untouched.
		this.stats[13] = held;
	}

	public final void update() {
		if (this.animator != null) {
			// Computer decisions happen before command resolution, so a code chosen here takes
			// effect in the same tick.
			if (this.computerControlled) {
				// computer-controlled: choose the next command
				this.pendingAction = 268435455;
				// Queued commands take priority over fresh decisions, and the held code is cleared
				// while they play.
				if (this.inputBuffer > 0) {
					this.pendingAction = (this.inputBuffer & 0xF) % 10 + 48;
					this.inputBuffer >>= 4;
					this.pendingAltAction = 268435455;
				} else if ((this.stats[23] & 0x4) != 0x0) {
					final int opponentState;
					if ((opponentState = this.opponent.stats[11]) == 9) {
						this.pendingAltAction = 268435455;
					} else if (this.engine.mode == 3) {
						switch (opponentState) {
							case 0:
							case 10:
							case 11: {
								if (this.stats[4] < 0 || this.stats[4] - this.opponent.stats[4] <= 55) {
									this.pendingAltAction = 268435455;
									this.pendingAction = 268435455;
									break;
								}
								this.pendingAltAction = 54;
								this.pendingAction = 268435455;
								break;
							}
						}
					} else {
						final int ownState = this.stats[11];
						this.distance = Math.abs(this.stats[4] - this.opponent.stats[4]);
						final int frameState = this.getFrameState();
						if (this.lastAction == frameState) {
							++this.repeatCount;
						} else {
							this.repeatCount = 0;
							this.lastAction = frameState;
						}
						// Half the health gap plus a roll from -10 to 30, clamped. For example,
						// 150 against 90 gives 60*100/200 = 30, and with a roll of 10 the result
						// is 40; 20 against 200 gives -90, which clamps to 0.
						this.hitChance = GameCanvas.clamp((this.stats[6] - this.opponent.stats[6]) * 100 / 200 + GameCanvas.randomRange(-10, 30), 0, 100);
						// The first switch reacts to this fighter's state, and the second to the
						// opponent's; the second runs afterwards, so its choices replace the
						// first's.
						switch (ownState) {
							case 0: {
								switch (opponentState) {
									case 0:
									case 10:
									case 11:
									case 15: {
										// The longer one frame repeats, the likelier this tick is
										// skipped, which keeps the previous held code; the modulo
										// keeps the count below 12.
										if (GameCanvas.randomRange(0, 12) < this.repeatCount) {
											this.repeatCount %= 12;
											break;
										}
										// The gate widens with stat 22, so with a timer of 2 the
										// allowance is triple hitChance.
										if (GameCanvas.randomRange(0, this.distance) <= this.hitChance * (this.stats[22] + 1) && this.tryCounter(1)) {
											break;
										}
										// Only a gap above 6000 and a roll above stat 16 hold 56.
										if (this.distance > 6000 && GameCanvas.randomRange(-50, 50) > this.stats[16]) {
											this.pendingAltAction = 56;
											break;
										}
										if (GameCanvas.randomRange(-100, 100) <= this.hitChance) {
											this.tryBlockMid();
											break;
										}
										this.tryBlockLow();
										break;
									}
								}
								break;
							}
							case 6: {
								switch (opponentState) {
									case 0:
									case 6:
									case 7:
									case 8:
									case 10:
									case 11:
									case 12:
									case 15: {
										// Near the opponent the fighter keeps holding 55; farther
										// away it drops the hold.
										if (GameCanvas.randomRange(0, 70) < this.distance) {
											this.pendingAltAction = 268435455;
											break;
										}
										this.pendingAltAction = 55;
										break;
									}
								}
								break;
							}
							case 10: {
								switch (opponentState) {
									case 0:
									case 10:
									case 11:
									case 15: {
										// Far gaps mostly skip the tick; at distance 40 or under
										// this branch never fires.
										if (GameCanvas.randomRange(0, this.distance) > 40) {
											this.repeatCount %= 18;
											break;
										}
										if (GameCanvas.randomRange(-100, this.distance) < this.hitChance && this.tryCounter(1)) {
											break;
										}
										if (this.distance > 6000 && GameCanvas.randomRange(-50, 50) > this.stats[16]) {
											this.pendingAltAction = 56;
											break;
										}
										if (GameCanvas.randomRange(-100, 100) < this.hitChance) {
											this.pendingAltAction = 268435455;
											break;
										}
										this.tryBlockLow();
										break;
									}
								}
								break;
							}
							case 11: {
								switch (opponentState) {
									case 0:
									case 10:
									case 11:
									case 15: {
										if (GameCanvas.randomRange(0, 24) < this.repeatCount) {
											this.repeatCount %= 24;
											break;
										}
										if (GameCanvas.randomRange(-100, this.distance) < this.hitChance && this.tryCounter(1)) {
											break;
										}
										if (this.distance > 6000 && GameCanvas.randomRange(-50, 50) > this.stats[16]) {
											this.pendingAltAction = 56;
											break;
										}
										if (GameCanvas.randomRange(-100, 100) < this.hitChance) {
											this.tryBlockMid();
											break;
										}
										this.pendingAltAction = 268435455;
										break;
									}
								}
								break;
							}
							case 12: {
								switch (opponentState) {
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
										if (GameCanvas.randomRange(-100, this.distance) <= this.hitChance) {
											// In its own state 12 the fighter issues 53 against
											// almost any opponent state, with the odds set by
											// hitChance against distance.
											this.pendingAction = 53;
											break;
										}
										break;
									}
								}
								break;
							}
						}
						switch (opponentState) {
							case 1:
							case 2:
							case 3:
							case 4: {
								switch (ownState) {
									case 6: {
										if (GameCanvas.randomRange(0, 20) < this.repeatCount) {
											this.tryRetreat();
											break;
										}
										break;
									}
									case 0:
									case 10:
									case 11: {
										this.tryRetreat();
										break;
									}
								}
								break;
							}
							case 5: {
								switch (ownState) {
									case 0:
									case 10:
									case 11: {
										// With stat 16 at least 10, 1384 (0x568) queues 56, 54 and
										// 53 over three ticks; otherwise it holds 55 when grounded
										// on a coin flip, or holds 52.
										if (this.stats[16] >= 10 && GameCanvas.randomRange(-this.distance, 100) <= this.hitChance) {
											this.pendingAltAction = 268435455;
											this.inputBuffer = 1384;
											break;
										}
										if (this.stats[5] == 0 && (GameCanvas.randomInt() & 1) == 0x0) {
											this.pendingAltAction = 55;
											this.inputBuffer = 0;
											break;
										}
										this.pendingAltAction = 52;
										this.inputBuffer = 0;
										break;
									}
								}
								break;
							}
							case 6: {
								switch (ownState) {
									case 0:
									case 10:
									case 11: {
										if (GameCanvas.randomRange(-50, 50) > this.stats[16]) {
											this.pendingAction = 56;
											break;
										}
										if (GameCanvas.randomRange(-100 - this.distance, this.distance) <= this.hitChance && this.tryCounter(1)) {
											break;
										}
										if (GameCanvas.randomRange(-100, 100) <= this.hitChance) {
											this.tryBlockMid();
											break;
										}
										this.tryBlockLow();
										break;
									}
								}
								break;
							}
							case 7: {
								switch (ownState) {
									case 0:
									case 10:
									case 11: {
										// Doubled hitChance and bias 3 make countering likeliest
										// here; when the counter fails, stat 16 decides between
										// tryBlockMid and holding 56.
										if (GameCanvas.randomRange(-100 - this.distance, this.distance) <= this.hitChance << 1 && this.tryCounter(3)) {
											break;
										}
										if (GameCanvas.randomRange(-50, 50) <= this.stats[16]) {
											this.tryBlockMid();
											break;
										}
										this.pendingAltAction = 56;
										break;
									}
								}
								break;
							}
							case 8: {
								switch (ownState) {
									case 0:
									case 1:
									case 10:
									case 11: {
										if (GameCanvas.randomRange(-100 - this.distance, this.distance) <= this.hitChance << 1 && this.tryCounter(2)) {
											break;
										}
										if (GameCanvas.randomRange(-50, 50) > this.stats[16]) {
											this.pendingAction = 56;
											break;
										}
										if (GameCanvas.randomRange(-100, 100) <= this.hitChance) {
											this.tryBlockMid();
											break;
										}
										this.tryBlockLow();
										break;
									}
								}
								break;
							}
							case 12: {
								switch (ownState) {
									case 0:
									case 10:
									case 11: {
										// If either roll passes, the previous choice stands;
										// tryBlockLow runs only when both fail.
										if (GameCanvas.randomRange(0, this.distance) <= this.hitChance || GameCanvas.randomRange(-100, 100) <= this.hitChance) {
											break;
										}
										this.tryBlockLow();
										break;
									}
								}
								break;
							}
						}
					}
				}
				// This is always called in computer mode, so stat 12 is reset each tick even when
				// nothing was chosen.
				this.setCommand(this.pendingAction, this.pendingAltAction);
			}
			if (this.started) {
				final int frameState = this.animator.scriptVars[0];
				byte next;
				// picks the animation to start next; -1 keeps the current one
				decided: {
					// Held 52 from frame 2 or 3 starts 4, and held 54 from 2 or 4 starts 3; both
					// clear the two fighters' timers.
					switch (this.stats[13]) {
						case 52: {
							switch (frameState) {
								case 2:
								case 3: {
									this.stats[22] = 0;
									this.opponent.stats[22] = 0;
									next = 4;
									break decided;
								}
							}
							break;
						}
						case 54: {
							switch (frameState) {
								case 2:
								case 4: {
									this.stats[22] = 0;
									this.opponent.stats[22] = 0;
									next = 3;
									break decided;
								}
							}
							break;
						}
						case 55: {
							switch (frameState) {
								// Frame 12 skips the held-55 rule and goes on to the table.
								case 12: {
									break;
								}
								case 2:
								case 3:
								case 4: {
									this.stats[22] = 0;
									this.opponent.stats[22] = 0;
									next = 21;
									break decided;
								}
								default: {
									if (this.stats[5] == 0 && this.stats[6] > 0) {
										this.stats[22] = 0;
										// In other frames a grounded, living fighter only sets
										// target 21 and keeps its current animation.
										this.animator.setTargetValue(21);
									}
									next = -1;
									break decided;
								}
							}
							break;
						}
					}
					// A table entry fires when its state matches the current frameState and stat 22 has
					// reached its minimum time. Kind 15 compares the exact key in stat 12; other
					// kinds match against the stat 14 history.
					int i = 0;
					while (i < this.character.commandCount) {
						if (this.character.commandState[i] == frameState && this.character.commandMinTime[i] <= this.stats[22]) {
							if ((this.character.commandKind[i] == 15) ? (this.stats[12] == this.character.commandArg[i] + 48) : BattleScene.matchesNibble(this.stats[14], this.character.commandArg[i], this.character.commandKind[i])) {
								// A zero high nibble in the flags clears the history. A nonzero
								// low nibble restarts the animation at once; otherwise only the
								// target is set.
								if ((this.character.commandFlags[i] & 0xF0) == 0x0) {
									this.stats[14] = 0;
								}
								if ((this.character.commandFlags[i] & 0xF) != 0x0) {
									next = this.character.commandAction[i];
									break decided;
								}
								this.animator.setTargetValue(this.character.commandAction[i]);
								next = -1;
								break decided;
							}
						}
						++i;
					}
					if (this.stats[12] == 48) {
						switch (frameState) {
							case 2:
							case 3:
							case 4: {
								// 48 from frame 2, 3 or 4 needs a full stat 16 (50) for 29, or at
								// least 10 for 30; below that it falls through to the later codes.
								if (this.stats[16] == 50) {
									next = 29;
									break decided;
								}
								if (this.stats[16] >= 10) {
									next = 30;
									break decided;
								}
								break;
							}
						}
					}
					if (this.stats[12] == 49) {
						switch (frameState) {
							case 2:
							case 3:
							case 4: {
								next = 6;
								break decided;
							}
						}
					}
					if (this.stats[12] == 50) {
						switch (frameState) {
							case 2: {
								this.stats[14] = 0;
								next = 16;
								break decided;
							}
						}
					}
					if (this.stats[12] == 51) {
						switch (frameState) {
							case 2: {
								this.stats[14] = 0;
								next = 18;
								break decided;
							}
						}
					}
					if (this.stats[12] == 56) {
						// The history is cleared for 56 even when no frame case matches. In frames
						// 25 to 32 the chain steps through target values and clears bit 0x4, which
						// blocks setCommand.
						this.stats[14] = 0;
						switch (frameState) {
							case 2:
							case 3:
							case 4: {
								next = 28;
								break decided;
							}
							case 25: {
								this.stats[23] &= 0xFFFFFFFB;
								this.animator.setTargetValue(31);
								next = -1;
								break decided;
							}
							case 26:
							case 27:
							case 31:
							case 32: {
								this.stats[23] &= 0xFFFFFFFB;
								this.animator.setTargetValue(28);
								next = -1;
								break decided;
							}
							case 28: {
								this.stats[23] &= 0xFFFFFFFB;
								this.animator.setTargetValue(25);
								next = -1;
								break decided;
							}
						}
					}
					if (this.stats[12] == 53) {
						this.stats[14] = 0;
						switch (frameState) {
							case 2:
							case 3:
							case 4: {
								next = 27;
								break decided;
							}
							case 16:
							case 18: {
								this.stats[23] &= 0xFFFFFFFB;
								this.animator.setTargetValue(24);
								next = -1;
								break decided;
							}
							case 25:
							case 28:
							case 31:
							case 32: {
								this.stats[23] &= 0xFFFFFFFB;
								this.animator.setTargetValue(27);
								next = -1;
								break decided;
							}
							case 27: {
								this.stats[23] &= 0xFFFFFFFB;
								this.animator.setTargetValue(26);
								next = -1;
								break decided;
							}
							case 26: {
								this.stats[23] &= 0xFFFFFFFB;
								this.animator.setTargetValue(32);
								next = -1;
								break decided;
							}
							case 17:
							case 19: {
								// Character 5 gets no 24 from frames 17 and 19 and falls through.
								if (this.characterId != 5) {
									next = 24;
									break decided;
								}
								break;
							}
						}
					}
					// Any held code other than none or 0 keeps the current animation.
					if (this.stats[13] != 268435455 && this.stats[13] != 0) {
						next = -1;
						break decided;
					}
					switch (frameState) {
						default: {
							next = -1;
							break;
						}
						case 3:
						case 4:
						case 13:
						case 21: {
							// Frames 3, 4, 13 and 21 return to 2 once nothing is held or pressed.
							next = 2;
							break;
						}
					}
				}
				if (next >= 0) {
					this.animator.start(next);
				}
			}
			// Stats 8 and 9 keep the position from before this tick's script moves the fighter.
			this.stats[8] = this.stats[4];
			this.stats[9] = this.stats[5];
			if (this.stats[19] > 0) {
				// Counts down to 0; applyDamage adds to it.
				--this.stats[19];
			}
			// The guard refills by 1 per tick up to 50, except in state 6, where applyHit drains
			// it.
			if (this.stats[24] < 50 && this.stats[11] != 6) {
				++this.stats[24];
			}
			// Set before execute, so draw shows the fighter from its first updated tick.
			this.active = 1;
			this.animator.execute();
		}
	}

	public final void draw(final int originX, final int originY) {
		if (this.active <= 0) {
			return;
		}
		// Bit 0x8 of stat 23 hides the fighter, including its shadow.
		if ((this.stats[23] & 0x8) > 0) {
			return;
		}
		if (this.stats[20] == 1 && (this.stats[23] & 0x20) == 0x0) {
			int shadow;
			// Shadow image 76 to 78 by height: y -20 gives 1, and y -40 or higher up gives 2, the
			// cap.
			if ((shadow = Math.abs(this.stats[5]) >> 4) > 2) {
				shadow = 2;
			}
			GameCanvas.graphics.drawImage(this.engine.imageBank.getImage(shadow + 76), this.stats[4] + originX, originY - 2, 3);
		}
		// Facing -1 draws a mirror image: each transform is remapped through the packed table, and
		// each piece is placed leftward from x.
		if (this.stats[3] == -1) {
			// mirrored: flip each piece's transform and offset
			final DataPack character = this.character;
			final int frame = this.stats[2];
			final int x = this.stats[4] + originX;
			final int y = this.stats[5] + originY;
			for (int i = character.frameStart[frame], j = 0; j < character.frameLength[frame]; ++j, ++i) {
				// Bytes are masked with 0xFF so that indices and sizes read as 0..255.
				final int region = 0xFF & character.pieceIndex[i];
				try {
					// For transforms 4 and above the drawn width is the region's height, so the
					// mirrored left edge subtracts that instead of the width.
					GameCanvas.graphics.drawRegion(character.sheet, character.regionX[region] & 0xFF, character.regionY[region] & 0xFF, character.regionW[region] & 0xFF, character.regionH[region] & 0xFF, 1732579378 >> (character.transform[i] << 2) & 0xF, x - character.offsetX[i] - (0xFF & ((character.transform[i] < 4) ? character.regionW[region] : character.regionH[region])) + 1, y + character.offsetY[i], 20);
				}
				catch (Exception ex) {}
			}
			return;
		}
		final DataPack character = this.character;
		final int frame = this.stats[2];
		final int x = this.stats[4] + originX;
		final int y = this.stats[5] + originY;
		for (int k = character.frameStart[frame], l = 0; l < character.frameLength[frame]; ++l, ++k) {
			final int region = 0xFF & character.pieceIndex[k];
			try {
				GameCanvas.graphics.drawRegion(character.sheet, character.regionX[region] & 0xFF, character.regionY[region] & 0xFF, character.regionW[region] & 0xFF, character.regionH[region] & 0xFF, character.transform[k], x + character.offsetX[k], y + character.offsetY[k], 20);
			}
			catch (Exception ex2) {}
		}
	}

	public final boolean checkHit(final Fighter target) {
		// Nothing hits while no damage is pending in stat 17, or while the target has bit 0x1 of
		// stat 23 set.
		if (this.stats[17] == 0) {
			return false;
		}
		if ((target.stats[23] & 0x1) > 0) {
			return false;
		}
		final int frame = this.stats[2];
		final byte attackWidth;
		// An attack width of 0 means this frame has no attack box.
		if ((attackWidth = this.character.attackWidth[frame]) == 0) {
			return false;
		}
		final int targetFrame = target.stats[2];
		final int x = this.stats[4];
		final int y = this.stats[5];
		final byte attackX = this.character.attackX[frame];
		final byte attackY = this.character.attackY[frame];
		final byte attackHeight = this.character.attackHeight[frame];
		final byte attack2X = this.character.attack2X[frame];
		final byte attack2Y = this.character.attack2Y[frame];
		final byte attack2Width = this.character.attack2Width[frame];
		final byte attack2Height = this.character.attack2Height[frame];
		final int targetX = target.stats[4];
		final int targetY = target.stats[5];
		final byte bodyX = target.character.bodyX[targetFrame];
		final byte bodyY = target.character.bodyY[targetFrame];
		final byte bodyWidth = target.character.bodyWidth[targetFrame];
		final byte bodyHeight = target.character.bodyHeight[targetFrame];
		final byte body2X = target.character.body2X[targetFrame];
		final byte body2Y = target.character.body2Y[targetFrame];
		final byte body2Width = target.character.body2Width[targetFrame];
		final byte body2Height = target.character.body2Height[targetFrame];
		// Facing 1: attack boxes extend right of x, and the target's body boxes are mirrored. With
		// targetX 100, bodyX 5 and width 20, the left edge is 76. The first overlap returns, so
		// the hit centre comes from that pair.
		if (this.stats[3] == 1) {
			if (overlaps(x + attackX, attackY + y, attackWidth, attackHeight, targetX - bodyX - bodyWidth + 1, bodyY + targetY, bodyWidth, bodyHeight)) {
				return true;
			}
			if (attack2Width != 0 && overlaps(x + attack2X, attack2Y + y, attack2Width, attack2Height, targetX - bodyX - bodyWidth + 1, bodyY + targetY, bodyWidth, bodyHeight)) {
				return true;
			}
			if (body2Width != 0) {
				if (overlaps(x + attackX, attackY + y, attackWidth, attackHeight, targetX - body2X - body2Width + 1, body2Y + targetY, body2Width, body2Height)) {
					return true;
				}
				if (attack2Width != 0 && overlaps(x + attack2X, attack2Y + y, attack2Width, attack2Height, targetX - body2X - body2Width + 1, body2Y + targetY, body2Width, body2Height)) {
					return true;
				}
			}
		}
		else {
			// Otherwise the attack boxes are mirrored and the target's body boxes are placed
			// unmirrored.
			if (overlaps(x - attackX - attackWidth + 1, attackY + y, attackWidth, attackHeight, targetX + bodyX, bodyY + targetY, bodyWidth, bodyHeight)) {
				return true;
			}
			if (attack2Width != 0 && overlaps(x - attack2X - attack2Width + 1, attack2Y + y, attack2Width, attack2Height, targetX + bodyX, bodyY + targetY, bodyWidth, bodyHeight)) {
				return true;
			}
			if (body2Width != 0) {
				if (overlaps(x - attackX - attackWidth + 1, attackY + y, attackWidth, attackHeight, targetX + body2X, body2Y + targetY, body2Width, body2Height)) {
					return true;
				}
				if (attack2Width != 0 && overlaps(x - attack2X - attack2Width + 1, attack2Y + y, attack2Width, attack2Height, targetX + body2X, body2Y + targetY, body2Width, body2Height)) {
					return true;
				}
			}
		}
		return false;
	}

	public final void applyHit(final Fighter target) {
		GameCanvas.playSound(((GameCanvas.randomInt() & 0x1) == 0x1) ? MainCanvas.hitSound : MainCanvas.hitSound2);
		// The attacker's timer counts each landed hit.
		++this.stats[22];
		if (target.stats[11] == 14) {
			// A target in state 14 only counts the hit and loses its own pending damage; it
			// returns before the attacker's stats 17 and 18 are reset.
			++target.stats[22];
			target.stats[17] = 0;
			return;
		}
		target.stats[22] = 0;
		final int kind = this.stats[18];
		final int damage = this.stats[17];
		this.stats[18] = 0;
		// Clearing stat 17 consumes the attack, so checkHit returns false for this swing until a
		// script sets it again.
		this.stats[17] = 0;
		final int showsSpark = (kind != 15) ? 1 : 0;
		if (target.stats[11] == 6) {
			// The guard absorbs at most 10 per hit. Guard 50 and damage 14 leave 40, a blocked hit
			// for 1 with reaction 22. Guard 5 and damage 8 reach -3, which resets the guard to 0
			// and lands a full hit.
			target.stats[24] -= Math.min(damage, 10);
			if (target.stats[24] >= 0) {
				target.applyDamage(1, 22);
				// A grounded attacker in state 1 with stat 20 at 1 is pushed into action 15 when
				// blocked.
				if (this.stats[20] == 1 && this.stats[11] == 1 && this.stats[5] == 0) {
					this.animator.setTargetValue(15);
					this.animator.start(15);
				}
				final Fighter sparkUnit;
				// The spark uses the centre from the last overlaps call, so checkHit must have
				// just returned true for this target.
				if (showsSpark != 0 && (sparkUnit = this.engine.spawnUnit(this.engine.sharedPack, 4, Fighter.hitCenterX, Fighter.hitCenterY, this.stats[3])) != null) {
					sparkUnit.layer = 1;
				}
				return;
			}
			target.stats[24] = 0;
		}
		int frameState;
		// A target in frame 11 and not above the ground shrugs off hits from an attacker with stat
		// 20 at 2, even though the attack was already consumed.
		if ((frameState = target.getFrameState()) == 11 && this.stats[20] == 2 && target.stats[5] >= 0) {
			return;
		}
		int reaction = kind;
		switch (kind) {
			// Kind 7 becomes 8 against an airborne target, or one in state 8 outside frames 14 and
			// 7.
			case 7: {
				if (target.stats[5] < 0) {
					reaction = 8;
					break;
				}
				if (target.stats[11] == 8 && frameState != 14 && frameState != 7) {
					reaction = 8;
					break;
				}
				break;
			}
		}
		// Damage is the attack value plus the opponent's attackBonus minus the target's own
		// defenceBonus, both of which are set in startWithFlags.
		target.applyDamage(damage + target.opponent.attackBonus - target.defenceBonus, reaction);
		final Fighter sparkUnit;
		if (showsSpark != 0 && (sparkUnit = this.engine.spawnUnit(this.engine.sharedPack, 3, Fighter.hitCenterX, Fighter.hitCenterY, this.stats[3])) != null) {
			sparkUnit.layer = 1;
		}
	}

	private void applyDamage(final int damage, int action) {
		// Clears bit 0x10 of stat 23 on every hit, including blocked ones.
		this.stats[23] &= 0xFFFFFFEF;
		if (action != 15) {
			this.stats[6] -= damage;
			// Action 15 costs no health. Stat 19 gains at most 48, for example 20 damage gives
			// min(12, 20) * 4 = 48.
			this.stats[19] += Math.min(12, damage) << 2;
		}
		// A blocked hit (22) gives the defender nothing and the opponent 1; other hits give 1 and
		// 2, and an opponent in state 4 gains nothing.
		this.adjustRage((action == 22) ? 0 : 1);
		if (this.opponent.stats[11] != 4) {
			this.opponent.adjustRage((action == 22) ? 1 : 2);
		}
		if (this.stats[6] <= 0) {
			this.stats[6] = 0;
			// Health is floored at 0, and the reaction is replaced by action 9.
			action = 9;
		}
		this.animator.start(action);
	}

	public final void heal(final int amount) {
		// A fighter at 0 health is not healed; otherwise health rises by a fixed 40, capped at
		// 200.
		if (this.stats[6] <= 0) {
			return;
		}
		this.stats[6] = GameCanvas.clamp(this.stats[6] + 40, 0, 200);
	}

	private void adjustRage(final int amount) {
		// Capped at 50, the level that tryCounter and command 48 check for.
		this.stats[16] = GameCanvas.clamp(this.stats[16] + amount, 0, 50);
	}

	private static boolean overlaps(final int x1, final int y1, final int width1, final int height1, final int x2, final int y2, final int width2, final int height2) {
		// Uses < rather than <=, so boxes that share just an edge still count as overlapping.
		if (x1 + width1 < x2) {
			return false;
		}
		if (y1 + height1 < y2) {
			return false;
		}
		if (x2 + width2 < x1) {
			return false;
		}
		if (y2 + height2 < y1) {
			return false;
		}
		// Midpoint of the intersection: boxes 0..20 and 15..40 give (15 + 20) >> 1 = 17. The
		// fields are static and shared, and are valid only right after a true result.
		Fighter.hitCenterX = ((Math.max(x1, x2) + Math.min(x1 + width1, x2 + width2)) >> 1);
		Fighter.hitCenterY = ((Math.max(y1, y2) + Math.min(y1 + height1, y2 + height2)) >> 1);
		return true;
	}
}
