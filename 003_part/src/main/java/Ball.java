/*
 * Moves a ball through a playfield in fixed-point coordinates, where draw shifts y right by 8, so
 * 256 units make one pixel. The constructor picks a starting speed from GameWorld flags. move runs
 * once per frame: it picks a sprite sequence, steps the ball, and bounces it off the left, right
 * and top walls. reflect and launch reverse the direction after a block or paddle hit. Every
 * change of direction or speed ends in normalizeSpeed, which rescales (dx, dy) so its length
 * matches speed.
 */
import javax.microedition.lcdui.Graphics;

class Ball {
    int x;
    int y;
    int dx;
    int dy;
    /**
     * Default 1792, giving radius 896. Kinds 2560 and 2561 move 256 units faster, and reflect
     * leaves 2561 unchanged.
     */
    int kind;
    int radius;
    int speed;
    AnimationCursor sprite;
    boolean paused = false;
    boolean ready;
    int timer;
    /**
     * Frame countdown for the hit animation: set to 6 on a bounce, then move shows sequence 4 at 6
     * and sequence 3 at 3, then sequence 0 once it reaches 0.
     */
    int hitState = 0;
    boolean silent;
    int prevX;
    int prevY;

    Ball(int x, int y, int dx, int dy) {
        this.x = x;
        this.prevX = x;
        this.y = y;
        this.prevY = y;
        this.dx = dx;
        this.dy = dy;
        this.kind = 1792;
        this.radius = this.kind / 2;
        // Fixed or goal levels use 1408, or 704 when speedMode is 1. The first ball after
        // initialSpeedPending gets 768 + 5 * difficulty, for example 818 at difficulty 10, and
        // clears the flag so later balls use getBallSpeed.
        if (GameWorld.fixedBallSpeed || Level.hasGoal) {
            this.speed = 1408;
            if (GameWorld.speedMode == 1) {
                this.speed = this.speed / 2;
            }
        } else if (GameWorld.initialSpeedPending) {
            this.speed = 768 + 5 * GameWorld.difficulty;
            GameWorld.initialSpeedPending = false;
        } else {
            this.speed = GameWorld.getBallSpeed();
        }
        this.silent = false;
        // A ball created with zero velocity keeps it and is not normalized.
        if (this.dx != 0 || this.dy != 0) {
            normalizeSpeed();
        }
        this.sprite = new AnimationCursor(GameWorld.ballSheet);
    }

    /**
     * Copies position, velocity, kind, radius and speed, but not paused, silent, timer or
     * hitState. Those keep their field defaults, and the copy gets a fresh sprite cursor.
     */
    Ball(Ball ball, int ignored) {
        this.x = ball.x;
        this.y = ball.y;
        this.prevX = this.x;
        this.prevY = this.y;
        this.dx = ball.dx;
        this.dy = ball.dy;
        this.kind = ball.kind;
        this.radius = ball.radius;
        this.speed = ball.speed;
        this.sprite = new AnimationCursor(GameWorld.ballSheet);
    }

    /**
     * Returns false without changing anything if the ball already moves the wrong way: upward
     * while dropping, or downward while not. Otherwise dx becomes launchDx * 5 / 4 (400 gives
     * 500), dy flips, and speed grows by 3 + difficulty / 4 before normalizing.
     */
    final boolean launch(int launchDx, int ignored1, boolean dropping) {
        if (this.dy < 0 && dropping) {
            return false;
        }
        if (this.dy > 0 && !dropping) {
            return false;
        }
        this.dx = launchDx * 5 / 4;
        this.dy = -this.dy;
        if (GameWorld.bounceState == 0) {
            GameWorld.bounceState = 1;
        }
        this.speed += 3 + GameWorld.difficulty / 4;
        normalizeSpeed();
        return true;
    }

    final void reflect(int wallType, int divisorA, int divisorB) {
        if (this.kind == 2561) {
            return;
        }
        // The quadrant is taken before any velocity flips, so each case below reacts to the
        // incoming direction.
        byte dir = direction();
        // the edge checks below work relative to the playfield origin
        this.x -= 2304;
        this.y -= 3584;
        this.timer = 0;
        this.hitState = 6;
        if (GameWorld.bounceState == 0) {
            GameWorld.bounceState = 1;
        }
        this.speed += 4 + GameWorld.difficulty / 4;
        // wallType picks which component flips for each incoming quadrant. In the corner cases,
        // the edge offsets modulo the two divisors decide the axis: with both divisors 2048, left
        // 5000 and top 4500, 904 >= 404, so dx flips. Cases 6, 7, 9, 11 and 13 to 15 reverse both
        // components. Any other wallType flips nothing but still raises speed and renormalizes.
        switch (wallType) {
            case 1:
                switch (dir) {
                    case 1:
                        if (getLeft() % divisorA >= getTop() % divisorB) {
                            this.dx = -this.dx;
                            break;
                        } else {
                            this.dy = -this.dy;
                            break;
                        }
                    case 2:
                        this.dy = -this.dy;
                        break;
                    case 4:
                        this.dx = -this.dx;
                        break;
                }
                break;
            case 2:
                switch (dir) {
                    case 1:
                        this.dy = -this.dy;
                        break;
                    case 2:
                        if (getRight() % divisorA >= getTop() % divisorB) {
                            this.dx = -this.dx;
                            break;
                        } else {
                            this.dy = -this.dy;
                            break;
                        }
                    case 8:
                        this.dx = -this.dx;
                        break;
                }
                break;
            case 3:
                switch (dir) {
                    case 1:
                    case 2:
                        this.dy = -this.dy;
                        break;
                    case 4:
                    case 8:
                        this.dx = -this.dx;
                        break;
                }
                break;
            case 4:
                switch (dir) {
                    case 1:
                        this.dx = -this.dx;
                        break;
                    case 4:
                        if (getLeft() % divisorA >= getBottom() % divisorB) {
                            this.dx = -this.dx;
                            break;
                        } else {
                            this.dy = -this.dy;
                            break;
                        }
                    case 8:
                        this.dy = -this.dy;
                        break;
                }
                break;
            case 5:
                switch (dir) {
                    case 1:
                    case 4:
                        this.dx = -this.dx;
                        break;
                    case 2:
                    case 8:
                        this.dy = -this.dy;
                        break;
                }
                break;
            case 6:
            case 7:
            case 9:
            case 11:
            case 13:
            case 14:
            case 15:
                this.dx = -this.dx;
                this.dy = -this.dy;
                break;
            case 8:
                switch (dir) {
                    case 2:
                        this.dx = -this.dx;
                        break;
                    case 4:
                        this.dy = -this.dy;
                        break;
                    case 8:
                        if (getRight() % divisorA >= getBottom() % divisorB) {
                            this.dx = -this.dx;
                            break;
                        } else {
                            this.dy = -this.dy;
                            break;
                        }
                }
                break;
            case 10:
                switch (dir) {
                    case 1:
                    case 4:
                        this.dy = -this.dy;
                        break;
                    case 2:
                    case 8:
                        this.dx = -this.dx;
                        break;
                }
                break;
            case 12:
                switch (dir) {
                    case 1:
                    case 2:
                        this.dx = -this.dx;
                        break;
                    case 4:
                    case 8:
                        this.dy = -this.dy;
                        break;
                }
                break;
        }
        normalizeSpeed();
        this.x += 2304;
        this.y += 3584;
    }

    final void normalizeSpeed() {
        // Keeps speed at 512 or more and replaces a zero dy with 768, which also keeps the ratio
        // division below from dividing by zero.
        if (this.speed < 512) {
            this.speed = 512;
        }
        if (this.dy == 0) {
            this.dy = 768;
        }
        // Caps |dx/dy| at 2, since 512/256 = 2. For dx 1024 and dy 256 the ratio is 1024, so dx
        // becomes 512.
        if (Math.abs((this.dx << 8) / this.dy) > 512) {
            this.dx = GameWorld.sign(this.dx) * (Math.abs(this.dy) * 512 >> 8);
        }
        // Rescales the vector to length speed. For dx 512, dy 256 and speed 1408, length is
        // isqrt(327680), about 572, giving dx 1260 and dy 630.
        int length = GameWorld.isqrt(this.dx * this.dx + this.dy * this.dy);
        if (this.kind == 2560 || this.kind == 2561) {
            this.dx = (this.speed + 256) * this.dx / length;
            this.dy = (this.speed + 256) * this.dy / length;
        } else {
            this.dx = this.speed * this.dx / length;
            this.dy = this.speed * this.dy / length;
        }
    }

    final void move() {
        if (this.paused) {
            return;
        }
        // During a car cooldown or a switch lock the hit animation is cancelled, and sequence 5 or
        // 1 shows depending on holdInput.
        if (CarController.cooldown > 0 || CarController.lockSwitches) {
            if (CarController.holdInput) {
                this.sprite.setSequence(5);
            } else {
                this.sprite.setSequence(1);
            }
            this.hitState = 0;
        } else {
            CarController.lockSwitches = false;
            // The special kinds and silent balls have their own sequence and cancel any hit
            // countdown.
            if (this.kind == 2560 || this.kind == 2561) {
                if (this.kind == 2560) {
                    this.sprite.setSequence(2);
                } else {
                    this.sprite.setSequence(6);
                }
                this.hitState = 0;
            } else if (this.silent) {
                this.sprite.setSequence(7);
                this.hitState = 0;
            } else if (this.hitState == 0) {
                this.sprite.setSequence(0);
            } else {
                if (this.hitState == 6) {
                    this.sprite.setSequence(4);
                } else if (this.hitState == 3) {
                    this.sprite.setSequence(3);
                }
                this.hitState--;
            }
        }
        // When speed is not fixed, a zero component is nudged by 10 and the frame ends without
        // moving. A ball moving purely along one axis therefore takes an extra frame before it
        // moves.
        if (!GameWorld.fixedBallSpeed) {
            if (this.dy == 0) {
                this.dy += 10;
                return;
            } else if (this.dx == 0) {
                this.dx += 10;
                return;
            }
        }
        // The cap applies before this frame's wall bounces, so a bounce below can leave speed
        // above 1536 until the next call.
        if (this.speed > 1536 || CarController.cooldown > 0) {
            this.speed = 1536;
        }
        this.y += GameWorld.sign(this.y) * this.dy;
        this.x += GameWorld.sign(this.x) * this.dx;
        // The horizontal checks are exclusive, so at most one side bounce happens per frame. Each
        // bounce puts the ball back inside the wall, flips the component, adds 3 + difficulty / 4
        // to speed, and renormalizes so the higher speed takes effect at once.
        if (this.x - this.radius <= 1792) {
            this.hitState = 6;
            this.x = this.radius + 2304;
            this.dx = -this.dx;
            this.speed += 3 + GameWorld.difficulty / 4;
            if (!this.silent) {
                GameWorld.bounceEffect = GameWorld.bounceEffects[GameWorld.bounceEffectIndex];
            }
            normalizeSpeed();
        } else if (this.x + this.radius >= 30976) {
            this.hitState = 6;
            this.x = 30208 - this.radius;
            this.dx = -this.dx;
            this.speed += 3 + GameWorld.difficulty / 4;
            if (GameWorld.bounceState == 0) {
                GameWorld.bounceState = 1;
            }
            if (!this.silent) {
                GameWorld.bounceEffect = GameWorld.bounceEffects[GameWorld.bounceEffectIndex];
            }
            normalizeSpeed();
        }
        if (this.y - this.radius <= 2560) {
            this.hitState = 6;
            this.y = this.radius + 3584;
            this.dy = -this.dy;
            this.speed += 3 + GameWorld.difficulty / 4;
            if (GameWorld.bounceState == 0) {
                GameWorld.bounceState = 1;
            }
            if (!this.silent) {
                GameWorld.bounceEffect = GameWorld.bounceEffects[GameWorld.bounceEffectIndex];
            }
            normalizeSpeed();
        }
    }

    final void draw(Graphics graphics) {
        // Only balls whose pixel row is below 128 are painted.
        if (this.y >> 8 < 128) {
            this.sprite.setPosition(this.x, this.y);
            this.sprite.paint(graphics, 0, 0, 0, true, false);
        }
    }

    /**
     * Maps the velocity to a quadrant bit: 1 for right-down, 4 for right-up, 2 for left-down and 8
     * for left-up. A zero component counts as non-positive, so dx 0 and dy 0 gives 8.
     */
    public final byte direction() {
        if (this.dx > 0) {
            if (this.dy > 0) {
                return 1;
            }
            return 4;
        }
        if (this.dy > 0) {
            return 2;
        }
        return 8;
    }

    public final int getLeft() {
        return this.x - this.radius;
    }

    public final int getRight() {
        return this.x + this.radius;
    }

    public final int getTop() {
        return this.y - this.radius;
    }

    public final int getBottom() {
        return this.y + this.radius;
    }

    /**
     * Axis-aligned box test against the car's bounds, where edges that only touch still count as a
     * hit. A hit plays sound 13, so each call that finds contact makes a sound.
     */
    public final boolean collidesWith(CarController car) {
        int overlapLeft = Math.max(getLeft(), car.getLeft());
        int overlapTop = Math.max(getTop(), car.getTop());
        int overlapRight = Math.min(getRight(), car.getRight());
        int overlapBottom = Math.min(getBottom(), car.getBottom());
        if (overlapLeft > overlapRight) {
            return false;
        }
        if (overlapTop > overlapBottom) {
            return false;
        }
        GameWorld.playSound(13, 1);
        return true;
    }
}
