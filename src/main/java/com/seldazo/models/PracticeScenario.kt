/*
 * Fixed set of practice modes, each with a display name and a short description.
 */
package com.seldazo.models

enum class PracticeScenario(val scenarioName: String, val description: String) {
    OPENING("开场讲解", "练习直播间开场话术"),
    PRODUCT_INTRO("产品介绍", "练习产品讲解话术"),
    INTERACTION("互动问答", "练习粉丝互动话术"),
    CLOSING("逼单话术", "练习促成订单话术"),
    FREE("自由练习", "自由发挥，AI全程分析")
}
