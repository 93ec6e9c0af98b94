/*
 * Animates a skill effect as a frame-driven particle emitter attached to a host. init binds the
 * host, animation table and template and sets a start delay. syncFromGameData runs once per tick:
 * it counts down the delay, advances the frame according to mode, drops dead particles, and spawns
 * pooled particles from the frame's byte blocks. Some particle types go to gameData; the rest are
 * kept in two depth-sorted linked lists split by layerThreshold. renderFront paints both lists at
 * the view position plus the randomized offset from setRange, and update clears the state and
 * returns every particle to RecordCache.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 技能效果实体
 * 
 */
public final class SkillEffect extends GameObject2 {
	/**
	 * 动画播放阶段
	 */
	public byte phase;

	/**
	 * 技能效果动画数据
	 */
	public DataTable animation;

	/**
	 * 父技能效果
	 */
	public SkillEffect parent4;

	/**
	 * 粒子层阈值，用于区分背景层和前景层
	 */
	public static byte layerThreshold = 7;

	/**
	 * 当前帧索引
	 */
	private int frameIndex = -1;

	/**
	 * 延迟帧数
	 */
	private int delayFrames = 0;

	/**
	 * 循环计数器
	 */
	public int loopCounter = 0;

	/**
	 * 动画模式
	 */
	public int mode = 0;

	/**
	 * 顺序播放模式
	 */
	public static byte MODE_SEQUENTIAL = 0;

	/**
	 * 计数播放模式
	 */
	public static byte MODE_COUNTED = 1;

	/**
	 * 循环播放模式
	 */
	public static byte MODE_LOOP = 2;

	/**
	 * 粒子链表数组，两层
	 */
	private Particle[] particleLists = new Particle[2];

	/**
	 * 宿主对象
	 */
	private GameObject2 host;

	/**
	 * 特效模板
	 */
	private EffectTemplate template;

	/**
	 * X轴基础偏移
	 */
	public byte baseX;

	/**
	 * Y轴基础偏移
	 */
	public byte baseY;

	/**
	 * X轴范围偏移
	 */
	public byte rangeX;

	/**
	 * Y轴范围偏移
	 */
	public byte rangeY;

	/**
	 * X轴实际偏移
	 */
	private short offsetX;

	/**
	 * Y轴实际偏移
	 */
	private short offsetY;

	/**
	 * 构造函数
	 */
	public SkillEffect() {
		super.flags = 4;
	}

	/**
	 * 初始化
	 * 
	 * @param host      宿主对象
	 * @param animation 动画数据
	 * @param template  特效模板
	 * @param delay     延迟帧数
	 */
	public final void init(Actor host, DataTable animation,
			EffectTemplate template, int delay) {
		this.host = host;
		this.animation = animation;
		this.template = template;
		// gameData is taken from the host, so the host passed here must be non-null.
		gameData = this.host.gameData;
		delayFrames = delay;
	}

	/**
	 * 将粒子按深度顺序插入指定层的链表中
	 * 
	 * @param layerIndex 层索引
	 * @param particle   粒子
	 */
	private void addParticle(int layerIndex, Particle particle) {
		try {
			Particle current;
			if ((current = particleLists[layerIndex]) == null) {
				particleLists[layerIndex] = particle;
				return;
			}

			Particle previous = null;

			// The list is kept ascending by the low four bits of depth. A new particle goes in
			// front of the first entry whose key is equal or greater. Example: keys 2, 5 plus a
			// new 5 become 2, new, 5.
			for (; current != null; current = current.next) {
				if ((current.depth & 15) >= (particle.depth & 15)) {
					if (previous == null) {
						particleLists[layerIndex] = particle;
						particle.next = current;
						return;
					}
					previous.next = particle;
					particle.next = current;
					return;
				}
				previous = current;
			}

			// Reached only when every existing key is smaller, so the particle is appended at the
			// tail.
			previous.next = particle;
		} catch (Exception e) {
		}
	}

	/**
	 * 释放所有粒子资源
	 */
	private void releaseAll() {
		for (int layer = 0; layer < 2; layer++) {
			Particle current = particleLists[layer];

			while (current != null) {
				Particle next = current.next;
				// Each particle is reset before it goes back to the pool so a later takeFromPool
				// gets a clean object.
				current.reset();
				RecordCache.returnToPool(current);
				current = next;
			}

			particleLists[layer] = null;
		}
	}

	/**
	 * 重置所有成员
	 */
	public final void update() {
		// Acts as a full reset despite its name. mode and loopCounter are not cleared here and
		// carry over to the next use.
		animation = null;
		releaseAll();
		frameIndex = -1;
		delayFrames = 0;
		phase = 0;
		baseX = 0;
		baseY = 0;
		rangeX = 0;
		rangeY = 0;
		host = null;
		offsetX = 0;
		offsetY = 0;
		parent4 = null;
		template = null;
	}

	/**
	 * 设置偏移范围
	 * 
	 * @param baseX 基础X偏移
	 * @param baseY 基础Y偏移
	 * @param rangeX 范围X偏移
	 * @param rangeY 范围Y偏移
	 */
	public final void setRange(int baseX, int baseY, int rangeX, int rangeY) {
		this.baseX = (byte) baseX;
		this.baseY = (byte) baseY;
		this.rangeX = (byte) rangeX;
		this.rangeY = (byte) rangeY;
		computeOffsets();
	}

	/**
	 * 计算实际偏移
	 */
	private void computeOffsets() {
		// A range of zero or less gives a fixed offset. Otherwise the offset is base plus a random
		// amount from UiPainter.randomInt(range).
		if (rangeX > 0) {
			// The result is byte plus random amount, cast to short.
			offsetX = (short) (baseX + UiPainter.randomInt(rangeX));
		} else {
			offsetX = (short) baseX;
		}

		if (rangeY > 0) {
			offsetY = (short) (baseY + UiPainter.randomInt(rangeY));
		} else {
			offsetY = (short) baseY;
		}
	}

	/**
	 * 推进一帧动画，更新并生成粒子
	 * 
	 * @return 1表示继续播放，0表示结束
	 */
	public final byte syncFromGameData() {
		if (delayFrames > 0) {
			delayFrames--;
			return 1;
		} else {
			// frameIndex starts at -1, so the first call shows frame 0 and the call after the last
			// frame returns 0.
			if (mode == MODE_SEQUENTIAL) {
				frameIndex++;
				if (frameIndex >= animation.count) {
					return 0;
				}
			} else if (mode == MODE_COUNTED) {
				if (loopCounter <= 0) {
					return 0;
				}
				loopCounter--;
			} else if (mode == MODE_LOOP) {
				// With loopCounter 0 this loops forever. With N above 0 it plays N passes.
				// Example: 3 becomes 2 and then 1 at the first two wraps, and the third wrap
				// returns 0. Each new pass re-rolls the offsets.
				frameIndex++;
				if (frameIndex >= animation.count) {
					if (loopCounter > 0) {
						if (loopCounter == 1) {
							return 0;
						}
						loopCounter--;
					}
					frameIndex = 0;
					computeOffsets();
				}
			}

			byte[][] frameBlocks = animation.blocks[frameIndex];
			byte frameCode;
			// 帧标记位0：通知角色宿主
			if (((frameCode = animation.codes[frameIndex]) & 1) != 0) {
				if (host.kind == 2 || host.kind == 3) {
					((Actor) host).turnedFlag = true;
				}
			}

			// 移除已结束的粒子
			for (int layer = 0; layer < 2; layer++) {
				// Dead particles are unlinked in place, with previous tracking the last survivor
				// so the head or the middle can be cut.
				Particle current = particleLists[layer];
				Particle previous = null;
				Particle next;
				for (; current != null; current = next) {
					next = current.next;
					if (!current.isAlive()) {
						if (previous == null) {
							particleLists[layer] = next;
						} else {
							previous.next = next;
						}

						current.reset();
						RecordCache.returnToPool(current);
					} else {
						previous = current;
					}
				}
			}

			int blockCount = frameBlocks.length;

			for (int blockIndex = 0; blockIndex < blockCount; blockIndex++) {
				byte[] block = frameBlocks[blockIndex];
				Particle particle;
				// Pool type 5 supplies particles; when init rejects a block, the particle goes
				// straight back to the pool.
				if (!(particle = (Particle) RecordCache
						.takeFromPool((byte) 5)).init(this, template, blockIndex, block)) {
					particle.reset();
					RecordCache.returnToPool(particle);
				} else {
					int particleType;
					// Types 3 and 4 go to gameData slots 0 and 1. Type 5 is first moved by the
					// host's tile position (or this object's own position when there is no host)
					// minus gameData's origin, then goes to slot 2. All other types stay in the
					// local lists.
					if ((particleType = particle.type & 15) != 2) {
						if (particleType == 3) {
							gameData.setEffect(particle, 0);
							continue;
						}

						if (particleType == 4) {
							gameData.setEffect(particle, 1);
							continue;
						}

						if (particleType == 5) {
							if (host == null) {
								particle.posX += tileX
										- gameData.originX;
								particle.posY += super.tileY
										- gameData.originY;
							} else {
								particle.posX += host.tileX
										- gameData.originX;
								particle.posY += host.tileY
										- gameData.originY;
							}

							gameData.setEffect(particle, 2);
							continue;
						}
					}

					// Depth keys below layerThreshold (7 by default) go to list 0, which
					// renderFront paints first, so it lies under list 1.
					if ((particle.depth & 15) < layerThreshold) {
						addParticle(0, particle);
					} else {
						addParticle(1, particle);
					}
				}
			}

			return 1;
		}
	}

	/**
	 * 渲染背景（空实现）
	 * 
	 * @param graphics 图形上下文
	 */
	public final void renderBack(Graphics graphics) {
	}

	/**
	 * 渲染前景
	 * 
	 * @param graphics 图形上下文
	 */
	public final void renderFront(Graphics graphics) {
		int screenX = tileX
				- gameData.viewX;
		int screenY = super.tileY
				- gameData.viewY;
		paintLayer(graphics, 0, screenX, screenY);
		paintLayer(graphics, 1, screenX, screenY);
	}

	/**
	 * 渲染覆盖层（空实现）
	 * 
	 * @param graphics 图形上下文
	 */
	public final void renderOverlay(Graphics graphics) {
	}

	/**
	 * 绘制指定层的粒子
	 * 
	 * @param graphics 图形上下文
	 * @param layerIndex 层索引
	 * @param baseOffsetX X偏移
	 * @param baseOffsetY Y偏移
	 */
	public final void paintLayer(Graphics graphics, int layerIndex, int baseOffsetX, int baseOffsetY) {
		// The random offset is added once here, so every particle in the layer shifts together.
		int totalOffsetX = baseOffsetX + offsetX;
		int totalOffsetY = baseOffsetY + offsetY;

		for (Particle p = particleLists[layerIndex]; p != null; p = p.next) {
			p.paint(graphics, totalOffsetX, totalOffsetY);
		}
	}
}
