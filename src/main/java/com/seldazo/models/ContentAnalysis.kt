package com.seldazo.models

/**
 * 内容分析
 */
data class ContentAnalysis(
    val keyTopics: List<String>,
    val sentimentTrend: List<SentimentPoint>,
    val topicDistribution: Map<String, Int>
)
