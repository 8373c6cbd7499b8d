/*
 * Holds a fixed, ordered catalog of AI providers and offers two lookups over it. One is an exact
 * slug map. The other scans the list for the first provider whose words appear in a caller's word
 * set.
 */
package com.altatix.supercanvas.canvas.model

/** The fixed provider catalog, looked up by slug or by the words that name a provider. */
object AiProviders {
    /**
     * List order sets which provider named picks when several match. For example, {"anthropic",
     * "claude"} yields the anthropic entry, not claude. Words are lowercase and matched exactly,
     * so "Claude" matches nothing.
     */
    val ALL: List<AiProvider> = listOf(
        AiProvider("openai", "OpenAI", "GPT", setOf("openai", "gpt", "chatgpt", "o1", "o3", "o4", "dalle", "whisper", "codex")),
        AiProvider("anthropic", "Anthropic", "Claude", setOf("anthropic")),
        AiProvider("claude", "Claude", "Claude", setOf("claude", "opus", "sonnet", "haiku")),
        AiProvider("googlegemini", "Google Gemini", "Gemini", setOf("gemini", "gemma", "vertexai")),
        AiProvider("deepseek", "DeepSeek", "DeepSeek", setOf("deepseek")),
        AiProvider("mistralai", "Mistral AI", "Mistral", setOf("mistral", "mixtral", "codestral")),
        AiProvider("metaai", "Meta AI", "Llama", setOf("llama", "metaai")),
        AiProvider("xai", "xAI", "Grok", setOf("xai", "grok")),
        AiProvider("qwen", "Qwen", "Qwen", setOf("qwen", "tongyi")),
        AiProvider("moonshotai", "Moonshot AI", "Kimi", setOf("moonshot", "kimi")),
        AiProvider("minimax", "MiniMax", "MiniMax", setOf("minimax")),
        AiProvider("zhipu", "Zhipu AI", "GLM", setOf("zhipu", "glm", "chatglm")),
        AiProvider("cohere", "Cohere", "Command", setOf("cohere")),
        AiProvider("perplexity", "Perplexity", "Sonar", setOf("perplexity", "sonar")),
        AiProvider("groq", "Groq", "Groq", setOf("groq")),
        AiProvider("githubcopilot", "GitHub Copilot", "Copilot", setOf("copilot")),
        AiProvider("bedrock", "Amazon Bedrock", "Bedrock", setOf("bedrock")),
        AiProvider("azure", "Azure AI", "Azure OpenAI", setOf("azure")),
        AiProvider("openrouter", "OpenRouter", "OpenRouter", setOf("openrouter")),
        AiProvider("huggingface", "Hugging Face", "Open model", setOf("huggingface")),
        AiProvider("ollama", "Ollama", "Local model", setOf("ollama")),
        AiProvider("lmstudio", "LM Studio", "Local model", setOf("lmstudio")),
        AiProvider("vllm", "vLLM", "Served model", setOf("vllm")),
    )

    /**
     * This must be declared after ALL, because object properties initialize top to bottom. If a
     * slug were duplicated, associateBy would keep the last entry.
     */
    private val BY_SLUG = ALL.associateBy { it.slug }

    /** Words that name a model without naming a vendor. */
    val MODEL_WORDS = setOf("llm", "llms", "genai", "embedding", "embeddings")

    /**
     * Both a null slug and an unknown slug return null; nothing throws.
     */
    fun of(slug: String?): AiProvider? = slug?.let { BY_SLUG[it] }

    /** The first catalog entry with a word in [said], or null. */
    fun named(said: Set<String>): AiProvider? = ALL.firstOrNull { it.words.any(said::contains) }
}
