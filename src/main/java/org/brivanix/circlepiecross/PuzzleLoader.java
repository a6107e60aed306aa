/*
 * Reads one level from the mode's text file in the assets and turns it into a board size, one cell
 * path per pair and the bridge cells. Callers set mode, call load, and then read size, pairCount,
 * fixedCells and getPaths; each load replaces all four. Each path is built by walking direction
 * steps from its start cell.
 */
package org.brivanix.circlepiecross;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * 从 assets/levels/mode<模式>.txt 读取关卡. 每行一关, 第 group * 30 + level 行(level 为 1 ~ 30),
 * 格式为 "边长 路径 路径 ... [*立交桥]": 路径以起点格子编号 (y * 边长 + x) 开头, 之后是各步方向
 * R L D U, 方向后的数字为重复次数; 立交桥给出格子编号.
 */
public class PuzzleLoader {

	private final AssetManager assets;
	// 模式编号, 普通模式为 1 ~ 5, 竞速模式为 0
	int mode = 0;
	int size = 0;
	int pairCount = 0;
	int[] fixedCells = new int[0];
	private int[][] paths = new int[0][];

	public PuzzleLoader(AssetManager assets) {
		this.assets = assets;
	}

	/**
	 * 载入当前模式第 group 组的第 level 关 (1 ~ 30)
	 */
	public void load(int group, int level) {
		String line = null;
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				assets.open("levels/mode" + mode + ".txt"), "UTF-8"))) {
			for (int i = group * 30 + level; i > 0; i--) {
				line = reader.readLine();
			}
		} catch (IOException e) {
			throw new IllegalStateException("levels of mode " + mode, e);
		}
		String[] parts = line.trim().split(" ");
		size = Integer.parseInt(parts[0]);
		ArrayList<int[]> found = new ArrayList<int[]>();
		ArrayList<Integer> bridges = new ArrayList<Integer>();
		for (int i = 1; i < parts.length; i++) {
			if (parts[i].startsWith("*")) {
				bridges.add(Integer.parseInt(parts[i].substring(1)));
			} else {
				found.add(parsePath(parts[i]));
			}
		}
		pairCount = found.size();
		paths = found.toArray(new int[pairCount][]);
		fixedCells = new int[bridges.size()];
		for (int i = 0; i < fixedCells.length; i++) {
			fixedCells[i] = bridges.get(i);
		}
	}

	private int[] parsePath(String text) {
		int pos = 0;
		while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
			pos++;
		}
		int cell = Integer.parseInt(text.substring(0, pos));
		ArrayList<Integer> cells = new ArrayList<Integer>();
		cells.add(cell);
		while (pos < text.length()) {
			char direction = text.charAt(pos++);
			int start = pos;
			while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
				pos++;
			}
			// A direction with no digits after it moves one cell; for example, with size 5, "7R2D"
			// gives cells 7, 8, 9 and 14.
			int count = start == pos ? 1 : Integer.parseInt(text.substring(start, pos));
			// Cell numbers are y * size + x, so right and left change the number by 1, and down
			// and up change it by size.
			int step = direction == 'R' ? 1 : direction == 'L' ? -1 : direction == 'D' ? size : -size;
			for (int i = 0; i < count; i++) {
				cell += step;
				cells.add(cell);
			}
		}
		int[] path = new int[cells.size()];
		for (int i = 0; i < path.length; i++) {
			path[i] = cells.get(i);
		}
		return path;
	}

	/**
	 * 每组点的预设路径, 从一个端点到另一个端点的格子编号
	 */
	public int[][] getPaths() {
		return paths;
	}
}
