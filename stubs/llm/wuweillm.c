/*
 * Stand-in do motor LLM nativo (bibliotecas wuweillm_*), que não é reconstruído aqui.
 * Só uma biblioteca que carrega, compilada para a variante desta máquina, para que
 * LlmEngine.iniciar() a encontre; não implementa nenhum método nativo (nada os chama).
 */
int wuweillm_stand_in = 1;
