package com.ralnomex.app.convert

/** 一次放置方块操作及其坐标 */
data class Quad(val x: Int, val y: Int, val z: Int, val op: BdxOperation)
